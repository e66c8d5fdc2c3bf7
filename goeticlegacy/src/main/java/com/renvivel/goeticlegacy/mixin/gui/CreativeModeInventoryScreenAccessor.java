package com.renvivel.goeticlegacy.mixin.gui;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the screen's selectTab so other code can switch creative tabs directly, and its item
 * list scroll offset.
 */
@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeModeInventoryScreenAccessor {

    @Invoker("selectTab")
    void goetic$selectTab(CreativeModeTab tab);

    @Accessor("f_98508_")
    float goetic$getScrollOffs();

    @Accessor("f_98508_")
    void goetic$setScrollOffs(float scrollOffs);
}
