/*
 * Hooks four points in LivingEntity damage handling and hands each one to TransfixScrollEffects:
 * the totem check, the shield block event Forge posts inside hurt, and the armor and magic
 * absorption steps. The totem and shield hooks run the vanilla logic first and then pass its
 * result on. The two absorption hooks instead give the vanilla computation to defense as a
 * callback, so defense decides whether and how that reduction runs.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class TransfixDamageMixin {

	/**
	 * Reports the totem check result to the transfix scroll effects.
	 */
	@WrapMethod(method = "checkTotemDeathProtection(Lnet/minecraft/world/damagesource/DamageSource;)Z")
	private boolean goeticLegacy$transfixTotem(DamageSource source, Operation<Boolean> original) {
		// The vanilla totem check has already run and acted before totemResult sees the outcome,
		// and the boolean is returned unchanged whatever totemResult does.
		boolean saved = original.call(source);
		TransfixScrollEffects.totemResult((LivingEntity) (Object) this, source, saved);
		return saved;
	}

	/**
	 * Lets the transfix scroll effects adjust the shield block event after Forge has posted it.
	 */
	@WrapOperation(
			method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/ForgeHooks;onShieldBlock(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)Lnet/minecraftforge/event/entity/living/ShieldBlockEvent;", remap = false),
			require = 1
	)
	private ShieldBlockEvent goeticLegacy$transfixShield(LivingEntity target, DamageSource source, float amount, Operation<ShieldBlockEvent> original) {
		ShieldBlockEvent event = original.call(target, source, amount);
		// The same event object is returned to hurt, so whatever shield sets on it is what the
		// rest of the blocking logic reads.
		TransfixScrollEffects.shield(event);
		return event;
	}

	/**
	 * Armor and magic absorption are both routed through the transfix defense calculation.
	 */
	@WrapMethod(method = "getDamageAfterArmorAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F")
	private float goeticLegacy$transfixArmor(DamageSource source, float amount, Operation<Float> original) {
		// The cast through Object is needed because the mixin class is not a LivingEntity at
		// compile time; at runtime this is the entity taking damage.
		return TransfixScrollEffects.defense((LivingEntity) (Object) this, source, amount, original::call);
	}

	/**
	 * Magic absorption uses the same defense call, so one routine covers both reduction steps for
	 * a single hit.
	 */
	@WrapMethod(method = "getDamageAfterMagicAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F")
	private float goeticLegacy$transfixMagic(DamageSource source, float amount, Operation<Float> original) {
		return TransfixScrollEffects.defense((LivingEntity) (Object) this, source, amount, original::call);
	}
}
