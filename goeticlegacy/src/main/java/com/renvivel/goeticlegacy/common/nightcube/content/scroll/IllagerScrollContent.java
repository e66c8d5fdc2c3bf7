/*
 * Supplies the Illager Scroll entry for the NightCube scroll slot, offering matching and a tooltip
 * only. One shared instance is registered with the handler. The content id illager_scroll is
 * distinct from the item id illager_scrow used for matching.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.scroll;

import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * NightCube card backed by Illager Scroll.
 */
public final class IllagerScrollContent implements INightCubeContent {

    public static final IllagerScrollContent INSTANCE = new IllagerScrollContent();

    private static final ResourceLocation ID =
            new ResourceLocation("goeticlegacy", "illager_scroll");

    /**
     * Hands the handler the one shared INSTANCE.
     */
    public static void register() { NightCubeContentHandler.register(INSTANCE); }

    @Override public ResourceLocation getContentId() { return ID; }
    @Override public ResourceLocation getItemId()    { return new ResourceLocation("goeticlegacy", "illager_scrow"); }
    @Override public NightCubeTooltip.SlotType getSlotType()      { return NightCubeTooltip.SlotType.SCROLL; }

    @Override
    public boolean matches(ItemStack stack) {
        // A stack for which m_41619_ returns true is rejected first. Otherwise the registry key
        // must equal illager_scrow, and a null key compares unequal.
        return !stack.m_41619_() && getItemId().equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Override
    public void appendTooltip(Player player, ItemStack stack, NightCubeTooltip tooltip) {
        // The title and two body lines are argument-free translation keys.
        tooltip.add(NightCubeTooltip.SlotType.SCROLL,
            Component.m_237115_("item.goeticlegacy.illager_scrow"),
            Component.m_237115_("nightcube.copy.illager.1"),
            Component.m_237115_("nightcube.copy.illager.2"));
    }
}
