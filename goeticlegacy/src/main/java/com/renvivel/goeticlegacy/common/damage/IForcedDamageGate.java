package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Decides whether forced damage from a given source is allowed.
 */
@FunctionalInterface
public interface IForcedDamageGate {
    boolean goeticLegacy$allowForcedDamage(DamageSource source);

    /**
     * Gates deny lifecycle recovery unless they override this.
     */
    default boolean goeticLegacy$allowsLifecycleRecovery() {
        return false;
    }
}
