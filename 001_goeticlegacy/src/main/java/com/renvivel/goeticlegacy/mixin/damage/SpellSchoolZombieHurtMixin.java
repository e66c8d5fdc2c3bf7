/*
 * Gives Zombie.hurt the same spell-school scoping as the player mixins. A hurt scope covers the
 * whole method. A forwardHurt scope covers its single call up to Monster.hurt, so the hit scope is
 * open whenever the inherited damage logic runs on behalf of this zombie.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Zombie.class)
public abstract class SpellSchoolZombieHurtMixin {
    /**
     * This wraps the zombie's own override, so the scope covers the zombie-specific logic that
     * runs before and after the super call.
     */
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$schoolHurt(DamageSource source, float amount, Operation<Boolean> original) {
        // Closing through try-with-resources ends the scope even when hurt throws.
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.hurt(this, source)) {
            return original.call(source, amount);
        }
    }

    /**
     * Exactly one Monster.hurt call must exist, or applying the mixin fails, so a changed call
     * site surfaces at load time.
     */
    @WrapOperation(
            method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Monster;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1,
            allow = 1
    )
    private boolean goeticLegacy$schoolSuper(Zombie target, DamageSource source, float amount, Operation<Boolean> original) {
        // Target is the zombie whose hurt made the call, and the arguments pass through unchanged.
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.forwardHurt(target, source)) {
            return original.call(target, source, amount);
        }
    }
}
