/*
 * Exposes setters for LivingEntity's private lastDamageSource and lastDamageStamp fields, which
 * the forced-damage path uses to record each committed hit with the level time.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityDamageSourceAccessor {
    @Accessor("lastDamageSource")
    void goeticLegacy$setLastDamageSource(DamageSource damageSource);

    @Accessor("lastDamageStamp")
    void goeticLegacy$setLastDamageStamp(long lastDamageStamp);
}
