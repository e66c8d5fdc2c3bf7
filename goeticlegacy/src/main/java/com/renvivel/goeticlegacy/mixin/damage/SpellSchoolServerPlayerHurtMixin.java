/*
 * Enters the spell-school hit scope for the whole of ServerPlayer.hurt, and a separate forward
 * scope around its call to Player.hurt. Each scope is restored in a finally from the token its
 * enter returned.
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

/**
 * Holds the School hit scope across {@code ServerPlayer#hurt} and its forwarding call to
 * {@code Player#hurt}.
 */
@Mixin(ServerPlayer.class)
public abstract class SpellSchoolServerPlayerHurtMixin {
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$schoolHurt(
        DamageSource source,
        float amount,
        Operation<Boolean> original
    ) {
        // At runtime this is the ServerPlayer being hurt.
        Object prev = SpellSchoolHitScope.enterHurt(this, source);
        try {
            return original.call(source, amount);
        } finally {
            SpellSchoolHitScope.exitHurt(prev);
        }
    }

    /**
     * Player.hurt is itself wrapped in PlayerDamagePipelineMixin, which enters the school hurt
     * scope again. A server player's hit therefore nests hurt, forward and hurt scopes in that
     * order.
     */
    @WrapOperation(
        method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
        ),
        require = 1,
        allow = 1
    )
    private boolean goeticLegacy$schoolSuper(
        ServerPlayer target,
        DamageSource source,
        float amount,
        Operation<Boolean> original
    ) {
        Object prev = SpellSchoolHitScope.enterForwardHurt(target, source);
        try {
            return original.call(target, source, amount);
        } finally {
            SpellSchoolHitScope.exitForwardHurt(prev);
        }
    }
}
