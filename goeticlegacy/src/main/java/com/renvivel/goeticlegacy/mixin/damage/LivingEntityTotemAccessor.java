/*
 * Lets other code call LivingEntity's protected checkTotemDeathProtection; the forced-damage path
 * calls it when m_21224_ is true after damage and skips death sound and handling on true.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityTotemAccessor {
    @Invoker("checkTotemDeathProtection")
    boolean goeticLegacy$checkTotemDeathProtection(DamageSource damageSource);
}
