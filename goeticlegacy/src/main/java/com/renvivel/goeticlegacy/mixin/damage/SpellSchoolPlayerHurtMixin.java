/*
 * Adds spell-school hit scoping to Player.hurt. One scope, from SpellSchoolHitScope.hurt, wraps
 * the whole method. A second, from forwardHurt, wraps its single call to LivingEntity.hurt. When
 * reached from ServerPlayer.hurt, these nest inside the scopes that the server-player mixin
 * already opened.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class SpellSchoolPlayerHurtMixin {
    /**
     * Passing this lets the scope record which player is being hurt, and the source and amount go
     * to the vanilla body unchanged.
     */
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$schoolHurt(DamageSource source, float amount, Operation<Boolean> original) {
        // The scope stays open for all of Player's checks, including early returns that skip the
        // super call.
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.hurt(this, source)) {
            return original.call(source, amount);
        }
    }

    /**
     * The mixin fails to load unless exactly one LivingEntity.hurt call is found, since allow and
     * require are both 1.
     */
    @WrapOperation(
            method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1,
            allow = 1
    )
    private boolean goeticLegacy$schoolSuper(Player target, DamageSource source, float amount, Operation<Boolean> original) {
        // The return value of the inherited hurt is passed back unchanged.
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.forwardHurt(target, source)) {
            return original.call(target, source, amount);
        }
    }
}
