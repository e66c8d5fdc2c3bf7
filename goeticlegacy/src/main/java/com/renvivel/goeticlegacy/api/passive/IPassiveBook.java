package com.renvivel.goeticlegacy.api.passive;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

/**
 * Passive contents callback interface.
 */
public interface IPassiveBook {

    /** Called each tick while this passive content is active. */
    void onPassiveTick(Player owner, ItemStack book);

    /**
     * Called once when this passive content stops being active. Use it to remove
     * any modifiers, mob effects, or other side-effects the content applied.
     */
    void onPassiveRemove(Player owner, ItemStack book);

    // Forge event hooks
    /** Called on a LivingChangeTargetEvent. */
    default void onChangeTarget(Player owner, ItemStack book, LivingChangeTargetEvent event) {}

    /** Called on a LivingFallEvent. */
    default void onLivingFall(Player owner, ItemStack book, LivingFallEvent event) {}
}
