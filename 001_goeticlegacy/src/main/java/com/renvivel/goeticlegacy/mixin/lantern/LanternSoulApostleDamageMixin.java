/*
 * Sends damage applied to server-side players through LanternSoulApostleDefenseEffects, passing
 * the player, source and amount plus a callback that runs the vanilla logic with an adjusted
 * amount. Any other player takes the vanilla path unchanged.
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
    @WrapMethod(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V", require = 1)
    private void goeticlegacy$apostleDefense(DamageSource source, float amount, Operation<Void> original) {
        if ((Object) this instanceof ServerPlayer player) {
            // The callback keeps the original source and only swaps in the amount the effects code
            // passes back. Whether the callback runs, and how often, is left to that code.
            LanternSoulApostleDefenseEffects.actuallyHurt(
                    player, source, amount, adjusted -> original.call(source, adjusted));
        } else {
            original.call(source, amount);
        }
    }
}
