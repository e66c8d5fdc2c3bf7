/*
 * Callbacks that receive a player and the book stack: onPassiveTick and onPassiveRemove must be
 * implemented, while onChangeTarget does nothing by default.
 */
package com.renvivel.goeticlegacy.api.passive;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public interface IPassiveBook {
    void onPassiveTick(Player player, ItemStack book);

    void onPassiveRemove(Player player, ItemStack book);

    default void onChangeTarget(Player livingEntity, ItemStack itemStack, LivingChangeTargetEvent event) {}
}
