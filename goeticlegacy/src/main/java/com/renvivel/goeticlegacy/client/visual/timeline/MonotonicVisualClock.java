/*
 * Turns monotonic nanosecond readings into a pausable, seekable visual time in seconds. Each
 * update adds the gap since the previous reading, capped at the maximum step and counted only
 * while running.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

public final class MonotonicVisualClock {
    private final double maxStepSeconds;
    private long lastNanos;
    private double seconds;
    private boolean paused;

    public MonotonicVisualClock(long startNanos, double maxStepSeconds) {
        if (maxStepSeconds <= 0.0d || !Double.isFinite(maxStepSeconds)) {
            throw new IllegalArgumentException(
                    "Maximum clock step must be finite and positive");
        }
        this.lastNanos = startNanos;
        this.maxStepSeconds = maxStepSeconds;
    }

    public double update(long nowNanos) {
        if (nowNanos < lastNanos) {
            throw new IllegalArgumentException("Monotonic time moved backwards");
        }
        // Example with a 0.1 s cap: readings 2.5 s apart add only 0.1 s.
        double elapsed = (nowNanos - lastNanos) / 1_000_000_000.0d;
        // Stored even while paused, so resuming counts from the resume point rather than adding
        // the paused span.
        lastNanos = nowNanos;
        if (!paused) {
            seconds += Math.min(elapsed, maxStepSeconds);
        }
        return seconds;
    }

    public void paused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Replaces only the accumulated time; the last reading is kept, so the next update adds just
     * the new gap.
     */
    public void seek(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0d) {
            throw new IllegalArgumentException(
                    "Clock time must be finite and non-negative");
        }
        this.seconds = seconds;
    }

    public double seconds() { return seconds; }
}
