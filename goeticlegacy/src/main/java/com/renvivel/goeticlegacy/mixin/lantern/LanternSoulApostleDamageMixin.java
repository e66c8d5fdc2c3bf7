/*
 * Routes server-side player damage through LanternSoulApostleDefenseEffects by wrapping
 * Player.hurt and Player.actuallyHurt. For a player that is not a ServerPlayer, the original runs
 * with the unchanged amount. For a ServerPlayer, the effects class gets a callback that calls the
 * original with an amount it supplies, so vanilla sees the amount passed into that callback.
 * require = 1 makes loading fail if either target is missing.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleDefenseEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class LanternSoulApostleDamageMixin {
    @WrapMethod(
            method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            require = 1)
    private boolean goeticlegacy$apostleHurt(
            DamageSource source,
            float amount,
            Operation<Boolean> original) {
        // hurt's boolean result is whatever LanternSoulApostleDefenseEffects.hurt returns for a
        // ServerPlayer.
        return (Object) this instanceof ServerPlayer player
                ? LanternSoulApostleDefenseEffects.hurt(player, source, amount,
                        admitted -> original.call(source, admitted)) : original.call(source, amount);
    }

    @WrapMethod(
            method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
            require = 1)
    private void goeticlegacy$apostleDefense(DamageSource source, float amount,
            Operation<Void> original) {
        if ((Object) this instanceof ServerPlayer player) {
            LanternSoulApostleDefenseEffects.actuallyHurt(player, source, amount,
                    actual -> original.call(source, actual));
        } else {
            original.call(source, amount);
        }
    }
}
