/*
 * Tags the damage from QuakingSpell's tremors and spawned blocks with school data. Each wrapped
 * LivingEntity.hurt call goes through SpellSchoolHits.hurt along with
 * SpellCarrierCreation.executingDamage(), which is read at the moment of the hit rather than taken
 * from a carrier entity. The lambda performs the original hurt.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.spells.geomancy.QuakingSpell;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellCarrierCreation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHits;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(QuakingSpell.class)
public abstract class SpellSchoolQuakingSpellMixin {
    /**
     * The handler is static because tremor and surroundTremor are static. Together the two methods
     * must yield exactly two hurt calls. remap is off for the Goety method names but on for
     * Minecraft's hurt target.
     */
    @WrapOperation(method = {
            "tremor(Lnet/minecraft/world/entity/LivingEntity;IDFFF)V",
            "surroundTremor(Lnet/minecraft/world/entity/LivingEntity;IDFZFF)V"}, require = 2, allow = 2, remap = false, at = @At(
            value = "INVOKE",
            remap = true,
            target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private static boolean goeticLegacy$schoolStaticHit(LivingEntity living, DamageSource source, float damage, Operation<Boolean> original) {
        return SpellSchoolHits.hurt(living, source, SpellCarrierCreation.executingDamage(), () -> original.call(living, source, damage));
    }

    /**
     * Instance handler for spawnBlocks, which must contain exactly one matching hurt call. It
     * reads the same executing-damage data as the static handler.
     */
    @WrapOperation(method = "spawnBlocks(Lnet/minecraft/world/entity/LivingEntity;IIIILnet/minecraft/world/level/block/state/BlockState;DDFFIF)V", require = 1, allow = 1, remap = false, at = @At(
            value = "INVOKE",
            remap = true,
            target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean goeticLegacy$schoolHit0(LivingEntity living, DamageSource source, float damage, Operation<Boolean> original) {
        return SpellSchoolHits.hurt(living, source, SpellCarrierCreation.executingDamage(), () -> original.call(living, source, damage));
    }
}
