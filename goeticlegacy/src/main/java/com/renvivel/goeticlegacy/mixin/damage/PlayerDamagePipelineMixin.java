/*
 * Wraps Player.hurt and Player.actuallyHurt so that vanilla code and the Forge hooks inside them
 * run within nested enter/exit scopes. Each enter returns a token that goes back to the matching
 * exit in a finally, so scopes close in reverse order even when an exception is thrown. In hurt,
 * Lantern apostle defense can reject a corrected server player's hit before vanilla runs or change
 * the amount. The inner call to LivingEntity.hurt gets forward scopes. In actuallyHurt the amount
 * can be capped and a speech service learns of health or absorption loss; onLivingHurt also
 * settles and commits Nihil avoidance.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.damage.ThunderChainSourceScope;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilAvoidanceScope;
import com.renvivel.goeticlegacy.common.item.book.GodfatherSpeechService;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleBurst;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleDefenseEffects;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordCombat;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;
import com.renvivel.goeticlegacy.event.attribute.NihilArmorEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Holds the Nihil sword, School hit, Thunder chain and Apostle defense scopes across
 * {@code Player#hurt}, {@code actuallyHurt}, and the Forge damage hooks inside it.
 */
@Mixin(Player.class)
public abstract class PlayerDamagePipelineMixin {
    /**
     * Scopes nest sword, then apostle, then school, then thunder chain. A frame-blocked corrected
     * hit returns false before the apostle scope opens, but the sword scope still closes in the
     * outer finally.
     */
    @WrapMethod(
        method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
        require = 1
    )
    private boolean goeticLegacy$playerHurtPipeline(
        DamageSource source,
        float amount,
        Operation<Boolean> original
    ) {
        Player self = (Player) (Object) this;
        Object swordPlayer = NihilSwordCombat.enterPlayerHurt(self, source);
        try {
            ServerPlayer serverPlayer = self instanceof ServerPlayer sp ? sp : null;
            boolean apostleCorrected = serverPlayer != null
                && LanternSoulApostleDefenseEffects.isCorrected(serverPlayer);
            if (apostleCorrected && LanternSoulApostleDefenseEffects.isBlockedByFrames(serverPlayer)) {
                return false;
            }
            // Non-server players get a null token and no apostle enter; the exit below is guarded
            // the same way.
            Object apostlePrev = serverPlayer == null ? null
                : LanternSoulApostleDefenseEffects.enterHurt(serverPlayer, source, apostleCorrected);
            try {
                // The amount is adjusted only for a corrected server player, and the adjusted
                // value is what vanilla hurt receives.
                float effectiveAmount = apostleCorrected
                    ? LanternSoulApostleDefenseEffects.adjustHurtAmount(serverPlayer, source, amount, true)
                    : amount;
                Object schoolPrev = SpellSchoolHitScope.enterHurt(self, source);
                try {
                    Object chainPrev = ThunderChainSourceScope.enterHurt(self, source);
                    try {
                        return (boolean) original.call(source, effectiveAmount);
                    } finally {
                        ThunderChainSourceScope.exitHurt(chainPrev);
                    }
                } finally {
                    SpellSchoolHitScope.exitHurt(schoolPrev);
                }
            } finally {
                if (serverPlayer != null) {
                    LanternSoulApostleDefenseEffects.exitHurt(apostlePrev);
                }
            }
        } finally {
            NihilSwordCombat.exitPlayerHurt(swordPlayer);
        }
    }

    /**
     * Wraps the call from Player.hurt to LivingEntity.hurt. The school forward scope opens before
     * the sword forward scope and closes after it.
     */
    @WrapOperation(
        method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
        ),
        require = 1,
        allow = 1
    )
    private boolean goeticLegacy$schoolSuper(
        Player target,
        DamageSource source,
        float amount,
        Operation<Boolean> original
    ) {
        Object prev = SpellSchoolHitScope.enterForwardHurt(target, source);
        Object swordForward = NihilSwordCombat.enterForwardOrdinaryHurt(target, source);
        try {
            return (boolean) original.call(target, source, amount);
        } finally {
            NihilSwordCombat.exitForwardOrdinaryHurt(swordForward);
            SpellSchoolHitScope.exitForwardHurt(prev);
        }
    }

    /**
     * completed tells exitAppliedDamage whether the body finished. A frame-blocked hit counts as
     * finished; an exception leaves it false.
     */
    @WrapMethod(
        method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
        require = 1
    )
    private void goeticLegacy$playerActuallyHurtPipeline(
        DamageSource source,
        float amount,
        Operation<Void> original
    ) {
        Player self = (Player) (Object) this;
        Object apostleToken = LanternSoulApostleBurst.enterAppliedDamage(self, source);
        boolean completed = false;
        try {
            ServerPlayer serverPlayer = self instanceof ServerPlayer sp ? sp : null;
            // Correction also requires a finite amount, so a NaN or infinite amount goes to
            // vanilla uncapped.
            boolean apostleCorrected = serverPlayer != null
                && Float.isFinite(amount)
                && LanternSoulApostleDefenseEffects.isCorrected(serverPlayer);
            if (apostleCorrected && LanternSoulApostleDefenseEffects.isBlockedByFrames(serverPlayer)) {
                completed = true;
                return;
            }
            float effectiveAmount = apostleCorrected
                ? LanternSoulApostleDefenseEffects.capActuallyHurt(source, amount)
                : amount;
            Object schoolPhase = SpellSchoolHitScope.enterPhase(self, source);
            try {
                // Health and absorption are read only when speech observes this player. The
                // comparison runs in a finally, even if original throws. Example: health 20 and
                // absorption 4, then a hit leaves absorption at 1; damaged fires even though
                // health did not change.
                boolean observeSpeech = GodfatherSpeechService.observesDamage(self);
                float speechHealth = observeSpeech ? self.m_21223_() : 0.0F;
                float speechAbsorption = observeSpeech ? self.m_6103_() : 0.0F;
                try {
                    original.call(source, effectiveAmount);
                } finally {
                    if (observeSpeech
                        && (self.m_21223_() < speechHealth || self.m_6103_() < speechAbsorption)) {
                        GodfatherSpeechService.damaged(self);
                    }
                }
            } finally {
                SpellSchoolHitScope.exitPhase(schoolPhase);
            }
            // Runs after the school phase has closed, and is skipped when Nihil avoidance was
            // confirmed for this source.
            if (apostleCorrected
                && !NihilAvoidanceScope.wasConfirmedAvoided(serverPlayer, source)) {
                LanternSoulApostleDefenseEffects.afterActuallyHurt(serverPlayer, source);
            }
            completed = true;
        } finally {
            LanternSoulApostleBurst.exitAppliedDamage(apostleToken, self, completed);
        }
    }

    /**
     * settleHurtEvent reads the Forge result while the dispatch scope is open. Commit happens
     * after dispatch closes but still inside the school post-hurt scope. The Forge result is
     * returned unchanged.
     */
    @WrapOperation(
        method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeHooks;onLivingHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F",
            remap = false
        ),
        require = 1,
        allow = 1
    )
    private float goeticLegacy$schoolHurtPost(
        LivingEntity target,
        DamageSource source,
        float amount,
        Operation<Float> original
    ) {
        Object prev = SpellSchoolHitScope.enterPostHurt(target, source);
        try {
            Object dispatch = NihilAvoidanceScope.enterHurtDispatch(target, source);
            float result;
            NihilAvoidanceScope.Decision confirmed;
            try {
                result = original.call(target, source, amount);
                confirmed = NihilAvoidanceScope.settleHurtEvent(target, source, result);
            } finally {
                NihilAvoidanceScope.exitHurtDispatch(dispatch);
            }
            if (confirmed != null) {
                NihilArmorEvents.commitVoidAvoidance(target, source, confirmed);
            }
            return result;
        } finally {
            SpellSchoolHitScope.exitPostHurt(prev);
        }
    }

    /**
     * Only holds the school post scope around onLivingDamage; the amount and the result pass
     * through unchanged.
     */
    @WrapOperation(
        method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F",
            remap = false
        ),
        require = 1,
        allow = 1
    )
    private float goeticLegacy$schoolDamagePost(
        LivingEntity target,
        DamageSource source,
        float amount,
        Operation<Float> original
    ) {
        Object prev = SpellSchoolHitScope.enterPost(target, source);
        try {
            return original.call(target, source, amount);
        } finally {
            SpellSchoolHitScope.exitPost(prev);
        }
    }
}
