/*
 * Generates a getter for the owning player of ServerItemCooldowns, used by the cooldown mixin to
 * check that player's golden cards.
 */
package com.renvivel.goeticlegacy.mixin.cards;

import net.minecraft.world.item.ServerItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerItemCooldowns.class)
public interface GoldenCardServerCooldownAccessor {

    @Accessor("player")
    net.minecraft.server.level.ServerPlayer goeticlegacy$getPlayer();
}
