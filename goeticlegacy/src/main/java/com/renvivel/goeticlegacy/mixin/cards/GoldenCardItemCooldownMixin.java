/*
 * Shortens item cooldowns for server players for whom GoldenCardQuery.has reports the ETERNITY
 * card. It does this by rewriting the tick count at the start of addCooldown, before the cooldown
 * is stored.
 */
package com.renvivel.goeticlegacy.mixin.cards;

import com.renvivel.goeticlegacy.common.cards.GoldenCardKind;
import com.renvivel.goeticlegacy.common.cards.GoldenCardQuery;
import com.renvivel.goeticlegacy.common.cards.GoldenCardRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ServerItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemCooldowns.class)
public abstract class GoldenCardItemCooldownMixin {

    @ModifyVariable(
        method = "addCooldown(Lnet/minecraft/world/item/Item;I)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private int goeticlegacy$reduceVanillaItemCooldown(int ticks) {
        // Zero or negative lengths pass through untouched. So do client-side cooldown tables,
        // because only ServerItemCooldowns carries a player to check.
        if (ticks <= 0 || !((Object) this instanceof ServerItemCooldowns serverCooldowns)) {
            return ticks;
        }
        ServerPlayer player = ((GoldenCardServerCooldownAccessor) serverCooldowns).goeticlegacy$getPlayer();
        if (!GoldenCardQuery.has(player, GoldenCardKind.ETERNITY, true)) {
            return ticks;
        }
        // The reduction amount and the scaling math both live in GoldenCardRules.
        return GoldenCardRules.scaleVanillaItemCooldown(
            ticks,
            GoldenCardRules.eternityVanillaItemCooldownReduction()
        );
    }
}
