package com.renvivel.goeticlegacy.api.passive;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;

/**
 * Passive behaviour for books worn as curios; the two event hooks are optional and do nothing by
 * default.
 */
public interface IPassiveBook {
    /**
     * Called when the book is equipped and ticks in curio inventory.
     */
    void onPassiveTick(Player player, ItemStack book);

    /**
     * Called when the book is removed from curio inventory.
     */
    void onPassiveRemove(Player player, ItemStack book);

    /**
     * Called when an entity attempts to change attack target (mob anger).
     */
    default void onChangeTarget(Player player, ItemStack book, LivingChangeTargetEvent event) {}

    /**
     * Called when a living entity falls.
     */
    default void onLivingFall(Player player, ItemStack book, LivingFallEvent event) {}
}
