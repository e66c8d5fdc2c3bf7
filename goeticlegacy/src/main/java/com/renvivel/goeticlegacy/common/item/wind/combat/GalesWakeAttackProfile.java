/*
 * Fixed timing table for the five combo stages. Each stage's hit window is given as fractions of
 * attack progress. It also holds tick constants, stage classification helpers and the
 * speed-to-duration rule.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

public record GalesWakeAttackProfile(String name, double hitStart, double hitEnd) {
    public static final int COMBO_RESET_TICKS = 20;
    public static final int HOLD_LEASE_TICKS = 30;
    public static final int HEARTBEAT_TICKS = 10;

    private static final GalesWakeAttackProfile[] STAGES = {
            new GalesWakeAttackProfile("diagonal_cut", 0.24D, 0.28D),
            new GalesWakeAttackProfile("return_cut", 0.24D, 0.29D),
            new GalesWakeAttackProfile("thrust", 0.26D, 0.30D),
            new GalesWakeAttackProfile("rising_wind_blade", 0.233336D, 0.266664D),
            new GalesWakeAttackProfile("falling_wind_blade", 0.233336D, 0.266664D)
    };

    public static GalesWakeAttackProfile stage(int index) {
        // No bounds check; an index outside 0..4 throws.
        return STAGES[index];
    }

    public static boolean remote(int stage) {
        return stage >= 3 && stage <= 4;
    }

    public static boolean sweeping(int stage) {
        return stage == 0 || stage == 1;
    }

    public static double reachBonus(int stage) {
        return stage == 2 ? 2.0D : 0.0D;
    }

    public static double duration(double speed) {
        if (!Double.isFinite(speed) || speed <= 0.0D) {
            return Double.POSITIVE_INFINITY;
        }
        // Duration in ticks is 20 divided by speed, clamped to 2..200; speed 1.6 gives 12.5 and
        // speed 20 gives 2.
        return Math.max(2.0D, Math.min(200.0D, 20.0D / speed));
    }

    /**
     * True when the sampled slice moves forward and overlaps the window; against 0.24..0.28, a
     * slice from 0.20 to 0.25 crosses but 0.30 to 0.35 does not.
     */
    public boolean crosses(double previous, double now) {
        return now >= hitStart && previous <= hitEnd && now > previous;
    }
}
