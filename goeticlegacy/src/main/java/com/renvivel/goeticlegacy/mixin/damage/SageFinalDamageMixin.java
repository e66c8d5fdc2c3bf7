/*
 * Changes the float returned by ForgeHooks.onLivingDamage inside actuallyHurt when the entity is a
 * SageEntity on the server; require = 1 fails mixin application if that call is not found. Sources
 * of type f_286979_ or Goety's DISMISSED pass through. Once the finale is consumed, damage is 0
 * while finaleActive() is true and unchanged otherwise; before that, phase one goes through
 * capPhaseOne, PHASE_TWO_PLACEHOLDER through mitigate, and any other phase keeps the amount.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.renvivel.goeticlegacy.common.entity.sage.SageDamagePolicy;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adjusts the Sage's damage right after Forge's living damage hook in actuallyHurt. */
@Mixin(LivingEntity.class)
public abstract class SageFinalDamageMixin {
    @ModifyExpressionValue(
        method = "actuallyHurt",
        require = 1,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/common/ForgeHooks;onLivingDamage(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F",
            remap = false
        )
    )
    private float goeticLegacy$arcaneFinalDamage(
        float amount,
        DamageSource source,
        float incoming
    ) {
        if (!((Object)this instanceof SageEntity sage)
            || sage.m_9236_().f_46443_
            || source.m_276093_(DamageTypes.f_286979_)
            || source.m_276093_(ModDamageSource.DISMISSED)) {
            return amount;
        }
        if (sage.finaleConsumed()) {
            return sage.finaleActive() ? 0.0F : amount;
        }
        if (sage.currentPhase() == SagePhase.PHASE_ONE) {
            return SageDamagePolicy.capPhaseOne(amount);
        }
        if (sage.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER) {
            return amount;
        }
        // mitigate receives the phase, whether enhancement is established, its level, the hook's
        // amount, the current count of defendingGolems and the adaptive defense bonus.
        return SageDamagePolicy.mitigate(
            sage.currentPhase(), sage.enhancementEstablished(), sage.enhancementLevel(),
            amount, sage.statueSummons().defendingGolems().size(), sage.adaptiveDefenseBonus());
    }
}
