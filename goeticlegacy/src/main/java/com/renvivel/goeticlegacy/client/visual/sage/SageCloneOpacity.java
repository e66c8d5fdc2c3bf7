/*
 * Smoothstep fade curves for clone afterimages. envelope multiplies a fade-in by a fade-out over a
 * time window, and tail fades an alpha to zero over DISPEL_TICKS.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

/** Opacity timing for Sage clone afterimages and their dispel tails. */
public final class SageCloneOpacity {
    public static final int PROJECTION_IN_TICKS = 10;
    public static final int PROJECTION_OUT_TICKS = 16;
    public static final int DISPEL_TICKS = 8;

    private SageCloneOpacity() {}

    /**
     * Returns 0 outside the open window or on non-finite input. For a window of 0 to 100 with
     * inTicks 4, tick 2 gives 0.5.
     */
    public static float envelope(double start, double end, double tick,
            int inTicks, int outTicks) {
        if (!Double.isFinite(start) || !Double.isFinite(end)
                || !Double.isFinite(tick) || end <= start || tick <= start
                || tick >= end) return 0.0F;
        double in = smooth((tick - start) / Math.max(1, inTicks));
        double out = smooth((end - tick) / Math.max(1, outTicks));
        return (float) (in * out);
    }

    /**
     * initialAlpha is clamped to [0,1] and halved midway through the 8 dispel ticks. It stays
     * whole before removalStart.
     */
    public static float tail(double removalStart, double tick,
            float initialAlpha) {
        double progress = smooth((tick - removalStart) / DISPEL_TICKS);
        return (float) (Math.max(0.0F, Math.min(1.0F, initialAlpha))
            * (1.0 - progress));
    }

    /**
     * Computes 3t² - 2t³ with t clamped to [0,1].
     */
    private static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }
}
