/*
 * Lets the lantern soul code observe damage dealt through Goety's static MobUtil.bossHurt. The
 * whole bossHurt call is handed to LanternSoulApostleBurst.appliedDamage as a callback. Inside
 * that call, the one setHealth write is wrapped so that LanternSoulCaptureService.healthCommitted
 * gets the victim's health from just before the write. @Pseudo lets the mixin load even when the
 * target class is absent.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.utils.MobUtil;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleBurst;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(MobUtil.class)
public abstract class LanternSoulBossHurtMixin {
    /**
     * The four arguments are passed through unchanged inside a lambda, so appliedDamage controls
     * when the original bossHurt body runs relative to its own work.
     */
    @WrapMethod(method = "bossHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FF)V",
            remap = false, require = 1)
    @Dynamic("Added in Goety 2.5.60.8+; bytecode-gated by GoetyCompatGates.hasMobUtilBossHurt")
    private static void goeticLegacy$bossHurtLeech(LivingEntity victim, DamageSource source,
                                                   float amount, float cap, Operation<Void> original) {
        LanternSoulApostleBurst.appliedDamage(victim, source,
                () -> original.call(victim, source, amount, cap));
    }

    /**
     * require and allow are both 1, so bossHurt must contain exactly one setHealth call for this
     * to apply. The trailing parameters capture bossHurt's own arguments, which is how the damage
     * source reaches healthCommitted.
     */
    @WrapOperation(method = "bossHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FF)V",
            remap = false, require = 1, allow = 1,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V",
                    remap = true))
    @Dynamic("Added in Goety 2.5.60.8+; bytecode-gated by GoetyCompatGates.hasMobUtilBossHurt")
    private static void goeticLegacy$bossHurtDeathCommit(LivingEntity target, float value,
                                                         Operation<Void> original, LivingEntity victim,
                                                         DamageSource source, float amount, float cap) {
        // Health must be read before the original write, because afterwards only the new value is
        // left. For example, health 30 falling to 12 reports 30 as the prior value.
        float before = target.m_21223_();
        original.call(target, value);
        LanternSoulCaptureService.healthCommitted(target, source, before);
    }
}
