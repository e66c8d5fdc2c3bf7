/*
 * Brackets a Zombie's hurt call with two nested SpellSchoolHitScope layers. The outer hurt scope
 * covers the whole method, and the inner forward scope covers the single Monster.hurt call inside
 * it. Each scope saves the previous value and restores it in finally, so the inner scope closes
 * before the outer one, and both close even if hurting throws.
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
	 * Opens a spell school hit scope around the whole zombie hurt call.
	 */
	@WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
	private boolean goeticLegacy$schoolHurt(DamageSource source, float amount, Operation<Boolean> original) {
		// this is the Zombie being hurt at runtime and is passed as the scope's entity.
		Object prev = SpellSchoolHitScope.enterHurt(this, source);
		try {
			return original.call(source, amount);
		} finally {
			SpellSchoolHitScope.exitHurt(prev);
		}
	}

	/**
	 * Zombie forwards damage through {@code Monster.hurt}; tag that forwarded call.
	 */
	@WrapOperation(
			method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Monster;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
			require = 1, allow = 1
	)
	private boolean goeticLegacy$schoolSuper(Zombie target, DamageSource source, float amount, Operation<Boolean> original) {
		// With require = 1 and allow = 1, the mixin fails to apply unless exactly one matching
		// Monster.hurt call exists, so this scope wraps exactly that call.
		Object prev = SpellSchoolHitScope.enterForwardHurt(target, source);
		try {
			return original.call(target, source, amount);
		} finally {
			SpellSchoolHitScope.exitForwardHurt(prev);
		}
	}
}
