/*
 * Lets a LootingExplosion carry SpellSchoolData and applies it to the entities it damages. The
 * accessor pair implements SpellSchoolExplosion, so outside code can attach data after the
 * explosion is built. explode() then sends both of its Entity.hurt calls through SpellSchoolHits
 * with whatever data is attached at that moment.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.utils.LootingExplosion;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolExplosion;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHits;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LootingExplosion.class)
public abstract class SpellSchoolLootingExplosionMixin implements SpellSchoolExplosion {
    /**
     * Per-explosion state that stays null until the setter runs, so it must be set before
     * explode() is called to affect those hits.
     */
    @Unique
    private SpellSchoolData goeticLegacy$schoolData;

    @Override
    public SpellSchoolData goeticLegacy$schools() {
        return this.goeticLegacy$schoolData;
    }

    @Override
    public void goeticLegacy$schools(SpellSchoolData data) {
        this.goeticLegacy$schoolData = data;
    }

    /**
     * With require and allow both at 2, Mixin refuses to apply unless exactly two matching hurt
     * calls are found in explode().
     */
    @WrapOperation(method = "explode()V", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"), require = 2, allow = 2)
    private boolean goeticLegacy$schoolHit(Entity target, DamageSource source, float damage, Operation<Boolean> original) {
        return SpellSchoolHits.hurt(target, source, this.goeticLegacy$schoolData, () -> original.call(target, source, damage));
    }
}
