/*
 * Lets an entity take a damage amount through a forced path.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.world.damagesource.DamageSource;

public interface IForcedDamageTarget {
    float goeticLegacy$forceDamage(DamageSource source, float amount);
}
