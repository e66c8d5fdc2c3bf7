/*
 * Defines fixed damage multipliers for axis projectiles, plus a helper that scales a configured
 * turret base damage and then adds potency as a flat bonus.
 */
package com.renvivel.goeticlegacy.common.axis;

public final class AxisProjectileTuning {
    public static final float TURRET_BASE_MULTIPLIER = 2.6666667F;
    public static final float TURRET_CHILD_MULTIPLIER = 1.4814814F;
    public static final float SHOWER_BASE_DAMAGE = 12.0F;
    public static final float SCATTER_MOTHER_MULTIPLIER = 2.0F;
    public static final float SCATTER_CHILD_MULTIPLIER = 1.3333334F;

    private AxisProjectileTuning() {
    }

    /**
     * Potency is added after both multipliers, so it is not scaled. For example, base 6, global
     * 1.0 and potency 2 give 6 × 2.6666667 × 1.0 + 2 ≈ 18.
     */
    public static float turretDamage(float configuredBase, float globalMultiplier, int potency) {
        return (configuredBase * TURRET_BASE_MULTIPLIER * globalMultiplier) + potency;
    }
}
