/*
 * Phase-two stat tables for statues: health, armor and toughness per role, with immortal raising
 * some values, plus a speed factor that ticks uses to shorten phase-one timings.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

/** Phase Two stat values for statues. */
public final class StatuePhaseTwo {
    public static final double SPEED = 1.25D;
    public static final int BURST_COUNT = 3;
    public static final int BURST_INTERVAL = 10;

    private StatuePhaseTwo() {
    }

    /**
     * Golem 100 or 80, an immortal shield guard 30, every other case 20.
     */
    public static double health(StatueRole role, boolean immortal) {
        if (role == StatueRole.GOLEM) return immortal ? 100 : 80;
        if (role == StatueRole.SHIELD_GUARD && immortal) return 30;
        return 20;
    }

    public static double armor(StatueRole role, boolean immortal) {
        // With no default branch the switch must name every StatueRole constant, so a new role
        // needs a case here and in toughness.
        return switch (role) {
            case SPEARMAN -> 15;
            case ARCHER -> 10;
            case SHIELD_GUARD -> immortal ? 20 : 16;
            case GOLEM -> immortal ? 18 : 16;
            case CAVALRY -> 15;
        };
    }

    public static double toughness(StatueRole role, boolean immortal) {
        return switch (role) {
            case SPEARMAN, ARCHER -> 5;
            case SHIELD_GUARD -> immortal ? 10 : 6;
            case GOLEM -> immortal ? 12 : 8;
            case CAVALRY -> 5;
        };
    }

    public static int ticks(int phaseOneTicks, boolean phaseTwo) {
        // Divides by 1.25, rounds, and floors at 1; e.g. 20 gives 16, and 0 gives 1. Without phase
        // two the value is returned unchanged.
        return phaseTwo ? Math.max(1, (int) Math.round(phaseOneTicks / SPEED)) : phaseOneTicks;
    }
}
