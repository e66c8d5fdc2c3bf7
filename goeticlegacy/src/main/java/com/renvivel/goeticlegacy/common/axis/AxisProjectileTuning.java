package com.renvivel.goeticlegacy.common.axis;

/**
 * Tuning values for Axis Mundi's projectile spells.
 */
public final class AxisProjectileTuning {
    /** Radius of a volcano child projectile. */
    public static final double VOLCANO_CHILD_RADIUS = 0.95D;

    /** Volcano targeting range. */
    public static final int VOLCANO_TARGET_RANGE = 32;

    /** Volcano retargeting range. */
    public static final int VOLCANO_RETARGET_RANGE = 24;

    /** Damage multiplier for derived meteors. */
    public static final double DERIVED_METEOR_DAMAGE_MULTIPLIER = 1.25D;

    /**
     * Applied in turretDamage before potency is added.
     */
    public static final float TURRET_BASE_MULTIPLIER = 8.0F / 3.0F;

    public static final float TURRET_CHILD_MULTIPLIER = 1.4814814F;

    public static final float SHOWER_BASE_DAMAGE = 12.0F;

    public static final float SCATTER_MOTHER_MULTIPLIER = 2.0F;

    public static final float SCATTER_CHILD_MULTIPLIER = 1.3333334F;

    private AxisProjectileTuning() {
    }

    public static float turretDamage(float configuredBase, float globalMultiplier, int potency) {
        // Potency is added after scaling, e.g. 6 × 8/3 × 1 + 2 = 18.
        return configuredBase * TURRET_BASE_MULTIPLIER * globalMultiplier + potency;
    }
}
