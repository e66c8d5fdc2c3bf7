/*
 * Holds the fifteen numbers that steer area-hit resistance, with separate Low values for
 * LOW-confidence fingerprints. These cover merge gap and wave length, cluster and anchor radii,
 * trust thresholds, and the reduction curve and its caps. configured() reads them from
 * Config.SERVANT_CONFIG, and defaults() gives fixed values that need no config.
 */
package com.renvivel.goeticlegacy.common.combat.aoe;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.config.CommonConfig;

record AoeTuning(
        double maxReduction,
        double growthRate,
        int trustedCount,
        int lowTrustedCount,
        double clusterRadius,
        double anchorDistance,
        double lowClusterRadius,
        double lowAnchorDistance,
        int mergeGap,
        int maxDuration,
        int snapshotTtl,
        int lowSnapshotTtl,
        double predictionRadius,
        double lowMaxReduction,
        int cleanupInterval
) {
    /**
     * Builds a new record on every call, so each hit and each cleanup uses the config values
     * current at that moment.
     */
    static AoeTuning configured() {
        CommonConfig.ServantConfig config = Config.SERVANT_CONFIG;
        return new AoeTuning(
                config.servantAoeMaxReduction.get(),
                config.servantAoeGrowthRate.get(),
                config.servantAoeTrustedCount.get(),
                config.servantAoeLowTrustedCount.get(),
                config.servantAoeClusterRadius.get(),
                config.servantAoeAnchorDistance.get(),
                config.servantAoeLowClusterRadius.get(),
                config.servantAoeLowAnchorDistance.get(),
                config.servantAoeMergeGap.get(),
                config.servantAoeMaxWaveDuration.get(),
                config.servantAoeSnapshotTtl.get(),
                config.servantAoeLowSnapshotTtl.get(),
                config.servantAoePredictionRadius.get(),
                config.servantAoeLowMaxReduction.get(),
                config.servantAoeCleanupInterval.get()
        );
    }

    /**
     * Arguments follow the component order: for example 3 and 4 are trustedCount and
     * lowTrustedCount, and 0.4 is lowMaxReduction.
     */
    static AoeTuning defaults() {
        return new AoeTuning(0.6, 0.25, 3, 4, 12.0, 16.0, 8.0, 12.0, 5, 20,
                100, 60, 16.0, 0.4, 20);
    }
}
