/*
 * Wraps LivingEntity's hurt and actuallyHurt, plus the two Forge hooks inside actuallyHurt, so
 * that several mod subsystems can see which entity and source a hit belongs to while it is
 * processed. Each subsystem is entered before the wrapped call and exited in a finally block, in
 * reverse order of entry, so each exit receives the token its enter returned even when processing
 * throws. hurt also splits an incoming hit into an ordinary part, run through the normal path, and
 * a forced part applied afterwards, and it records the raw amount. actuallyHurt reports health or
 * absorption loss to GodfatherSpeechService.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.common.damage.ThunderChainSourceScope;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilAvoidanceScope;
import com.renvivel.goeticlegacy.common.item.book.GodfatherSpeechService;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleBurst;
import com.renvivel.goeticlegacy.common.item.nihilsword.NihilSwordCombat;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;
import com.renvivel.goeticlegacy.event.attribute.NihilArmorEvents;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingDamagePipelineMixin {

    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", require = 1)
    private boolean goeticLegacy$livingHurtPipeline(DamageSource source, float amount,
                                                    Operation<Boolean> original) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The sword scope is outermost: it is entered before the split is decided and exited only
        // after the forced part and exitPlayerSplit have run.
        Object swordHurt = NihilSwordCombat.enterOrdinaryHurt(self, source);
        try {
            // A null split means this hit is not divided, so the full amount goes through the
            // ordinary path and no forced step runs.
            Object split = TransfixScrollEffects.enterPlayerSplit(self, source, amount);
            try {
                float effectiveAmount = split == null
                    ? amount
                    : TransfixScrollEffects.ordinarySplitAmount(split, amount);
                boolean ordinary;
                try {
                    // The inner scopes all see effectiveAmount, not the amount the caller passed,
                    // so for a split hit they observe only the ordinary portion.
                    var transfixPrev = TransfixScrollEffects.enterOrdinaryHurt(self, source, effectiveAmount);
                    try {
                        Object schoolPrev = SpellSchoolHitScope.enterHurt(self, source);
                        try {
                            Object damagePrev = TrueDamageEventContext.enterDamage(self, source, effectiveAmount);
                            try {
                                Object chainPrev = ThunderChainSourceScope.enterHurt(self, source);
                                try {
                                    Object avoidPrev = NihilAvoidanceScope.enterHurt(self);
                                    try {
                                        ordinary = original.call(source, effectiveAmount);
                                    } finally {
                                        NihilAvoidanceScope.exitHurt(avoidPrev);
                                    }
                                } finally {
                                    ThunderChainSourceScope.exitHurt(chainPrev);
                                }
                            } finally {
                                TrueDamageEventContext.exitDamage(damagePrev);
                            }
                        } finally {
                            SpellSchoolHitScope.exitHurt(schoolPrev);
                        }
                    } finally {
                        TransfixScrollEffects.exitOrdinaryHurt(transfixPrev);
                    }
                } finally {
                    // endPlayerSplitOrdinary runs even if the ordinary hurt throws, closing the
                    // ordinary phase before any forced step begins.
                    if (split != null) {
                        TransfixScrollEffects.endPlayerSplitOrdinary(split);
                    }
                }
                if (split != null) {
                    // The forced part receives the original full amount, not effectiveAmount, and
                    // runs only when the ordinary call returned normally. The hit counts as landed
                    // if either part reports success; for example, ordinary false and forced true
                    // returns true.
                    boolean forced = TransfixScrollEffects.applyPlayerSplitForced(split, self, source, amount);
                    return ordinary || forced;
                }
                return ordinary;
            } finally {
                // exitPlayerSplit is the last split step, after the forced part, and it also runs
                // when anything above throws.
                if (split != null) {
                    TransfixScrollEffects.exitPlayerSplit(split);
                }
            }
        } finally {
            NihilSwordCombat.exitOrdinaryHurt(swordHurt);
        }
    }

    /**
     * Captures the incoming amount as raw damage, unless true damage is currently being applied.
     */
    @Inject(
        method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
        at = @At("HEAD"),
        require = 1
    )
    private void goeticLegacy$captureRawDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // While true damage is being applied to this entity, nothing is captured, so that pass
        // does not replace the raw value captured earlier.
        if (TrueDamageUtils.isApplyingTrueDamage(self)) {
            return;
        }
        // Sources implementing ITrueDamageSource store the amount on themselves; the event context
        // captures it for every source either way.
        if (source instanceof ITrueDamageSource tagged) {
            tagged.goeticLegacy$setRawDamage(amount);
        }
        TrueDamageEventContext.captureRawDamage(source, amount);
    }

    @WrapMethod(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V", require = 1)
    private void goeticLegacy$livingActuallyHurtPipeline(DamageSource source, float amount,
                                                         Operation<Void> original) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The apostle token wraps everything else in actuallyHurt. completed stays false unless
        // the spell-school phase and the damage call both finish without throwing, and
        // exitAppliedDamage is told which case occurred.
        Object apostleToken = LanternSoulApostleBurst.enterAppliedDamage(self, source);
        boolean completed = false;
        try {
            Object schoolPhase = SpellSchoolHitScope.enterPhase(self, source);
            try {
                // Health and absorption are snapshotted only for entities GodfatherSpeechService
                // observes; otherwise the zeros are never read.
                boolean observeSpeech = GodfatherSpeechService.observesDamage(self);
                float speechHealth = observeSpeech ? self.m_21223_() : 0.0F;
                float speechAbsorption = observeSpeech ? self.m_6103_() : 0.0F;
                try {
                    original.call(source, amount);
                } finally {
                    // This check sits in finally, so a drop is reported even if the damage call
                    // throws. A loss in either pool counts: for example, health 20 and absorption
                    // 4 before, then 20 and 0 after, calls damaged.
                    if (observeSpeech && (self.m_21223_() < speechHealth || self.m_6103_() < speechAbsorption)) {
                        GodfatherSpeechService.damaged(self);
                    }
                }
            } finally {
                SpellSchoolHitScope.exitPhase(schoolPhase);
            }
            completed = true;
        } finally {
            LanternSoulApostleBurst.exitAppliedDamage(apostleToken, self, completed);
        }
    }

    /**
     * Wraps the single onLivingHurt call inside actuallyHurt; a require and allow of 1 make mixin
     * application fail unless exactly one such call matches.
     */
    @WrapOperation(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;onLivingHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F", remap = false),
        require = 1, allow = 1)
    private float goeticLegacy$schoolHurtPost(LivingEntity target, DamageSource source, float amount,
                                               Operation<Float> original) {
        Object prev = SpellSchoolHitScope.enterPostHurt(target, source);
        try {
            Object dispatch = NihilAvoidanceScope.enterHurtDispatch(target, source);
            float result;
            NihilAvoidanceScope.Decision confirmed;
            try {
                result = original.call(target, source, amount);
                // settleHurtEvent sees the amount the hook returned and yields either a Decision
                // or null; null means nothing is committed.
                confirmed = NihilAvoidanceScope.settleHurtEvent(target, source, result);
            } finally {
                NihilAvoidanceScope.exitHurtDispatch(dispatch);
            }
            // The avoidance is committed only after the dispatch scope has closed, and it is
            // skipped if the hook threw. The hook's result is returned unchanged.
            if (confirmed != null) {
                NihilArmorEvents.commitVoidAvoidance(target, source, confirmed);
            }
            return result;
        } finally {
            SpellSchoolHitScope.exitPostHurt(prev);
        }
    }

    /**
     * Wraps the single onLivingDamage call with the spell-school post scope only; the amount
     * passes through unchanged.
     */
    @WrapOperation(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F", remap = false),
        require = 1, allow = 1)
    private float goeticLegacy$schoolDamagePost(LivingEntity target, DamageSource source, float amount,
                                                 Operation<Float> original) {
        Object prev = SpellSchoolHitScope.enterPost(target, source);
        try {
            return original.call(target, source, amount);
        } finally {
            SpellSchoolHitScope.exitPost(prev);
        }
    }
}
