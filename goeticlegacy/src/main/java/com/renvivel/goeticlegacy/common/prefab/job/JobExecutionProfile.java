/*
 * Pacing settings for a job: how often it runs, how many blocks per run, whether effects show, and
 * in which block order.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

import java.util.Objects;

public record JobExecutionProfile(
        int processInterval,
        float blockMultiplier,
        boolean effectsEnabled,
        BlockPlacementOrder blockOrder
) {
    public JobExecutionProfile {
        if (processInterval <= 0) throw new IllegalArgumentException("processInterval must be positive");
        // Zero and values below -1 are rejected; any negative value left, -1 up to 0, means
        // unlimited speed.
        if (blockMultiplier == 0.0F || blockMultiplier < -1.0F) {
            throw new IllegalArgumentException("invalid blockMultiplier");
        }
        blockOrder = Objects.requireNonNull(blockOrder, "blockOrder");
    }

    public JobExecutionProfile(int processInterval, float blockMultiplier, boolean effectsEnabled) {
        this(processInterval, blockMultiplier, effectsEnabled, BlockPlacementOrder.CHUNK);
    }

    public static JobExecutionProfile normal() {
        return new JobExecutionProfile(1, 1.0F, true);
    }

    /**
     * Currently identical to normal().
     */
    public static JobExecutionProfile systemPlatform() {
        return new JobExecutionProfile(1, 1.0F, true);
    }

    /**
     * Multiplier per tick of the interval. For example, a multiplier of 2.0 with an interval of 4
     * gives 0.5, and any negative multiplier gives positive infinity.
     */
    public float effectiveSpeed() {
        return this.blockMultiplier < 0.0F
                ? Float.POSITIVE_INFINITY
                : this.blockMultiplier / this.processInterval;
    }
}
