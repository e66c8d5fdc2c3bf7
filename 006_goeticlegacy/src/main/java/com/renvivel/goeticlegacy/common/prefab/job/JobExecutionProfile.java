/*
 * Validated pacing settings for a job: a positive interval, a nonzero block multiplier not below
 * -1, and an effects flag. normal and systemPlatform currently build identical profiles, both (1,
 * 1f, true).
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public record JobExecutionProfile(int processInterval, float blockMultiplier, boolean effectsEnabled) {

    public JobExecutionProfile {
        if (processInterval <= 0) {
            throw new IllegalArgumentException("processInterval must be positive");
        }
        if (blockMultiplier == 0f || (blockMultiplier < -1f)) {
            throw new IllegalArgumentException("invalid blockMultiplier");
        }
    }

    public static JobExecutionProfile normal() {
        return new JobExecutionProfile(1, 1f, true);
    }

    public static JobExecutionProfile systemPlatform() {
        return new JobExecutionProfile(1, 1f, true);
    }

    /**
     * Divides the multiplier by the interval, so (4, 2f) gives 0.5; any allowed negative
     * multiplier (from -1 up to just below 0) instead reports unbounded speed.
     */
    public float effectiveSpeed() {
        if (blockMultiplier < 0f) {
            return Float.POSITIVE_INFINITY;
        }
        return blockMultiplier / (float) processInterval;
    }
}
