/*
 * Gives SpellSchoolHitScope two nested scopes per LivingEntity.hurt call: one around the whole
 * call, opened with the entity and source, and one around each actuallyHurt call that hurt makes.
 * try-with-resources ends both even when the wrapped code throws. require = 2 and allow = 2 demand
 * exactly two actuallyHurt call sites inside hurt; any other count fails mixin application.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class SpellSchoolLivingDamageMixin {
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$schoolHurt(
        DamageSource source,
        float amount,
        Operation<Boolean> original
    ) {
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.hurt(this, source)) {
            return original.call(source, amount);
        }
    }

    @WrapOperation(
        method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V"
        ),
        require = 2,
        allow = 2
    )
    private void goeticLegacy$schoolPhaseCall(
        LivingEntity target,
        DamageSource source,
        float amount,
        Operation<Void> original
    ) {
        // The inner scope uses the target passed to actuallyHurt, the receiver the wrapped
        // operation takes as its first argument.
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.phaseCall(target, source)) {
            original.call(target, source, amount);
        }
    }
}
