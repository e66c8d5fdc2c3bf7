/*
 * Wraps MobUtil.bossHurt in the mod's damage scopes. The method wrap opens an apostle burst token
 * and a spell-school phase before the original runs, then closes them in reverse order in finally
 * blocks, so they close even when the damage throws. Inside those scopes it compares health and
 * absorption before and after the original to report damage to the speech service. Three operation
 * wraps inside the same method bracket the Forge hurt and damage hook calls with post scopes, and
 * report each setHealth call along with the health it replaced.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.utils.MobUtil;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.book.GodfatherSpeechService;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleBurst;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(MobUtil.class)
public abstract class LanternSoulBossHurtMixin {

    @WrapMethod(method = "bossHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FF)V", remap = false, require = 1)
    @Dynamic("Added in Goety 2.5.60.8+; bytecode-gated by GoetyCompatGates.hasMobUtilBossHurt")
    private static void goeticlegacy$bossHurtPipeline(
            LivingEntity victim,
            DamageSource source,
            float amount,
            float cap,
            Operation<Void> original
    ) {
        // The token from enterAppliedDamage must be handed back to exitAppliedDamage, which the
        // outer finally always does.
        Object apostleToken = LanternSoulApostleBurst.enterAppliedDamage(victim, source);
        // Becomes true only when the original call and both inner finally blocks finish without
        // throwing, and it tells exitAppliedDamage whether the damage ran through.
        boolean completed = false;
        try {
            Object schoolPhase = SpellSchoolHitScope.enterPhase(victim, source);
            try {
                boolean observeSpeech = GodfatherSpeechService.observesDamage(victim);
                // Snapshots are taken only for observed victims; otherwise they stay zero and the
                // comparison below is skipped.
                float speechHealth = observeSpeech ? victim.m_21223_() : 0f;
                float speechAbsorption = observeSpeech ? victim.m_6103_() : 0f;
                try {
                    original.call(victim, source, amount, cap);
                } finally {
                    // This runs even when the original throws. A drop in either value counts, so a
                    // hit taken entirely by absorption still reports: health 20 to 20 with
                    // absorption 4 to 1 triggers damaged.
                    if (observeSpeech
                            && (victim.m_21223_() < speechHealth
                                    || victim.m_6103_() < speechAbsorption)) {
                        GodfatherSpeechService.damaged(victim);
                    }
                }
            } finally {
                // The phase closes after the speech check, so that check still runs inside the
                // spell-school phase.
                SpellSchoolHitScope.exitPhase(schoolPhase);
            }
            completed = true;
        } finally {
            if (completed) {
                LanternSoulApostleBurst.exitAppliedDamage(apostleToken, victim, true);
            } else {
                LanternSoulApostleBurst.exitAppliedDamage(apostleToken, victim, false);
            }
        }
    }

    @WrapOperation(
            method = "bossHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FF)V",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/common/ForgeHooks;onLivingHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F",
                    remap = false
            ),
            require = 1,
            allow = 1
    )
    @Dynamic("Added in Goety 2.5.60.8+; bytecode-gated by GoetyCompatGates.hasMobUtilBossHurt")
    private static float goeticlegacy$bossHurtSchoolHurtPost(
            LivingEntity target,
            DamageSource source,
            float amount,
            Operation<Float> original
    ) {
        // The value from enterPostHurt goes back to exitPostHurt even if the Forge hook throws,
        // and the hook's returned amount passes through unchanged.
        Object prev = SpellSchoolHitScope.enterPostHurt(target, source);
        try {
            return original.call(target, source, amount);
        } finally {
            SpellSchoolHitScope.exitPostHurt(prev);
        }
    }

    @WrapOperation(
            method = "bossHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FF)V",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F",
                    remap = false
            ),
            require = 1,
            allow = 1
    )
    @Dynamic("Added in Goety 2.5.60.8+; bytecode-gated by GoetyCompatGates.hasMobUtilBossHurt")
    private static float goeticlegacy$bossHurtSchoolDamagePost(
            LivingEntity target,
            DamageSource source,
            float amount,
            Operation<Float> original
    ) {
        // Same bracketing as the hurt hook, but around the Forge damage hook and with the
        // enterPost/exitPost pair.
        Object prev = SpellSchoolHitScope.enterPost(target, source);
        try {
            return original.call(target, source, amount);
        } finally {
            SpellSchoolHitScope.exitPost(prev);
        }
    }

    @WrapOperation(
            method = "bossHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FF)V",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V",
                    remap = true
            ),
            require = 1,
            allow = 1
    )
    @Dynamic("Added in Goety 2.5.60.8+; bytecode-gated by GoetyCompatGates.hasMobUtilBossHurt")
    private static void goeticlegacy$bossHurtDeathCommit(
            LivingEntity target,
            float value,
            Operation<Void> original,
            LivingEntity victim,
            DamageSource source,
            float amount,
            float cap
    ) {
        // Health is read before the original setHealth so the capture service gets the old value,
        // while target already holds the new one; source comes from bossHurt's own arguments,
        // which the wrap captures after the Operation.
        float before = target.m_21223_();
        original.call(target, value);
        LanternSoulCaptureService.healthCommitted(target, source, before);
    }
}
