/*
 * Opens a ThunderChainSourceScope around every hurt call on living entities, with the victim and
 * the damage source. Player is listed as well because it overrides hurt, so its own body runs
 * under the scope too.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.damage.ThunderChainSourceScope;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({LivingEntity.class, Player.class})
public abstract class ThunderChainHurtScopeMixin {
    // The original is called with the same arguments, and its result is returned untouched.
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$chainSource(DamageSource source, float amount, Operation<Boolean> original) {
        // Casting through Object is needed because the mixin class is not a LivingEntity at
        // compile time. The scope closes even if hurt throws.
        try (ThunderChainSourceScope.Scope ignored =
                ThunderChainSourceScope.hurt((LivingEntity) (Object) this, source)) {
            return original.call(source, amount);
        }
    }
}
