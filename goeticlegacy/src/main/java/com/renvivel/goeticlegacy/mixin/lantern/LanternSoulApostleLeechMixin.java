/*
 * Hands damage application for every living entity, players included, to
 * LanternSoulApostleBurst.appliedDamage, along with a callback that runs the vanilla step with the
 * unchanged source and amount. Player is targeted as well because it has its own version of this
 * method, which the apostle defense mixin also wraps.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleBurst;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({LivingEntity.class, Player.class})
public abstract class LanternSoulApostleLeechMixin {
    @WrapMethod(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V", require = 1)
    private void goeticlegacy$apostleLeech(DamageSource source, float amount, Operation<Void> original) {
        LanternSoulApostleBurst.appliedDamage((LivingEntity) (Object) this, source, () -> original.call(source, amount));
    }
}
