/*
 * Wraps the server player's damage entry point so that each hit runs inside spell-school hit
 * scopes. The whole hurt body sits in a scope opened by SpellSchoolHitScope.hurt. The single call
 * to the inherited Player.hurt sits in a second scope from forwardHurt, nested inside the first.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerPlayer.class)
public abstract class SpellSchoolServerPlayerHurtMixin {
    /**
     * The try-with-resources closes the scope when the vanilla body returns or throws, so it never
     * leaks into a later hit.
     */
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$schoolHurt(DamageSource source, float amount, Operation<Boolean> original) {
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.hurt(this, source)) {
            return original.call(source, amount);
        }
    }

    /**
     * require and allow both set to 1 make the mixin fail to apply unless exactly one Player.hurt
     * call site is found.
     */
    @WrapOperation(
            method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1,
            allow = 1
    )
    private boolean goeticLegacy$schoolSuper(ServerPlayer target, DamageSource source, float amount, Operation<Boolean> original) {
        // Player.hurt is itself wrapped by SpellSchoolPlayerHurtMixin, so its own hurt scope opens
        // inside this forward scope.
        try (SpellSchoolHitScope.Scope scope = SpellSchoolHitScope.forwardHurt(target, source)) {
            return original.call(target, source, amount);
        }
    }
}
