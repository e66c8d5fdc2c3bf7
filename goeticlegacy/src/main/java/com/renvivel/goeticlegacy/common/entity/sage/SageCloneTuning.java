/*
 * Shared constants for the sage's clones: three phase-two projections that live 600 ticks at a
 * 4.5-block ring with half damage and three hits. Afterimage sessions are capped at 8, so at most
 * 8 × 6 = 48 snapshots exist.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public final class SageCloneTuning {
    public static final int PHASE_TWO_PROJECTION_COUNT = 3;
    public static final int PROJECTION_LIFETIME_TICKS = 600;
    public static final int PROJECTION_HIT_BUDGET = 3;
    public static final float PROJECTION_DAMAGE_SCALE = 0.5F;
    public static final double PROJECTION_RING_RADIUS = 4.5;
    public static final int AFTERIMAGE_COUNT = 6;
    public static final int AFTERIMAGE_LIFETIME_TICKS = 400;
    public static final int MAX_AFTERIMAGE_SESSIONS = 8;
    public static final int MAX_AFTERIMAGE_SNAPSHOTS = MAX_AFTERIMAGE_SESSIONS * AFTERIMAGE_COUNT;

    private SageCloneTuning() {
    }
}
