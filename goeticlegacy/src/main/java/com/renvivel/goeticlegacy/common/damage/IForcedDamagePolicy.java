package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented to name the single entity that forced damage aims at.
 */
public interface IForcedDamagePolicy {
    /// Entity that forced damage is aimed at, or null if there is none.
    @Nullable
    LivingEntity goeticLegacy$forcedDamageTarget();
}
