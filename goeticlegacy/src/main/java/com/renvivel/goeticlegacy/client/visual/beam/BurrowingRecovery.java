package com.renvivel.goeticlegacy.client.visual.beam;

/** Failure state separate from ordinary target absence or per-tick cracking progress. */
public final class BurrowingRecovery {
    private int failures;
    private long retryAt = Long.MIN_VALUE;

    /**
     * The initial Long.MIN_VALUE lets the first attempt through at any tick.
     */
    public boolean canAttempt(long tick) { return tick >= retryAt; }
    public void failed(long tick) {
        failures = Math.min(3, failures + 1);
        // Delays grow 20, 60, then 200 ticks. Failures cap at 3, so 200 repeats.
        retryAt = tick + (failures == 1 ? 20L : failures == 2 ? 60L : 200L);
    }
    public void healthy() { failures = 0; retryAt = Long.MIN_VALUE; }
    public long retryAt() { return retryAt; }
}
