/*
 * Brackets every LivingEntity.hurt call in a TrueDamageEventContext scope and records the hit's
 * unmodified amount at the start of hurt's body. The wrapper opens the scope with entity, source
 * and amount before injected code runs, and try-with-resources closes it on return or exception,
 * so each nested hurt call gets its own scope. The HEAD inject then stores the amount on
 * ITrueDamageSource sources and in the context.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityHurtMixin {
    /** Publishes the outer hurt operation around all hooks and Mixin injections. */
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$damageScope(
        DamageSource source,
        float amount,
        Operation<Boolean> original
    ) {
        try (TrueDamageEventContext.Scope scope =
            TrueDamageEventContext.beginDamage((LivingEntity)(Object)this, source, amount)) {
            return original.call(source, amount);
        }
    }

    /** Keeps rawDamage aligned with the raw argument before common hurt hooks can modify it. */
    @Inject(method = "hurt", at = @At("HEAD"))
    private void goeticLegacy$captureRawDamage(
        DamageSource source,
        float amount,
        CallbackInfoReturnable<Boolean> cir
    ) {
        LivingEntity self = (LivingEntity)(Object)this;
        // During a true-damage application on this entity, the stored raw amounts are left as they
        // were.
        if (TrueDamageUtils.isApplyingTrueDamage(self)) {
            return;
        }
        if (source instanceof ITrueDamageSource tagged) {
            tagged.goeticLegacy$setRawDamage(amount);
        }
        // The context records the amount for every source, tagged or not.
        TrueDamageEventContext.captureRawDamage(source, amount);
    }
}
