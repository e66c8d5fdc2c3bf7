package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallCombatRules;

/**
 * How high above its starting height the Sage hovers during the Starfall finale. It rises with the
 * same curve as a player's Starfall lift while the finale's charge builds, and then holds.
 */
public final class SageFinaleMotion {
    /**
     * The finale's charge is full at 3.8 s of the Starfall timeline, which runs 1.4 times slower in
     * a finale: 3.8 x 1.4 s = 106 ticks.
     */
    public static final int LIFT_TICKS = (int) Math.round(3.8D * 1.4D * 20.0D);

    private SageFinaleMotion() {
    }

    /** Lift height for the given ticks since the finale began; negative ticks give 0. */
    public static double height(long elapsedTicks) {
        return StarfallCombatRules.liftHeight(Math.max(0L, elapsedTicks), LIFT_TICKS);
    }
}
