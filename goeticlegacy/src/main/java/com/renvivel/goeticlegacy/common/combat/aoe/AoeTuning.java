/*
 * Bundles the numeric limits used by the servant area-of-effect resistance logic. configured()
 * reads the maximum reduction and growth rate from the servant config and fixes every other value,
 * while defaults() fixes all fifteen values without reading any config.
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
        int cleanupInterval) {
    /**
     * Shared by both factories; cleanup skips any pass that comes sooner than this many ticks
     * after the last one.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20;

    static AoeTuning configured() {
        final CommonConfig.ServantConfig servant = Config.SERVANT_CONFIG;
        return new AoeTuning(
                Config.read(servant.servantAoeMaxReduction),
                Config.read(servant.servantAoeGrowthRate),
                3, 4,
                12.0D,
                16.0D,
                8.0D,
                12.0D,
                5,
                20,
                100,
                60,
                16.0D,
                0.40D,
                CLEANUP_INTERVAL_TICKS);
    }

    /**
     * Same values as configured() except the first two, which are fixed at a 0.60 maximum
     * reduction and a 0.25 growth rate instead of being read from config.
     */
    static AoeTuning defaults() {
        return new AoeTuning(
                0.60D, 0.25D, 3, 4, 12.0D, 16.0D, 8.0D, 12.0D,
                5, 20, 100, 60, 16.0D, 0.40D, CLEANUP_INTERVAL_TICKS);
    }
}
