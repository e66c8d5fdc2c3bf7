/*
 * Turns observed MSPT readings into a per-call block and time budget. A moving average is carried
 * across calls, so one instance has to be reused for the smoothing to take effect.
 */
package com.renvivel.goeticlegacy.common.prefab.job;

public final class AdaptiveDeploymentBudget {
    private double smoothedMspt = 20.0D;

    public Budget update(double observedMspt, int callerBlockLimit) {
        return update(observedMspt, callerBlockLimit, 64, 1_500_000L, 47.0D, 40.0D);
    }

    public Budget update(
            double observedMspt,
            int callerBlockLimit,
            int configuredBlockLimit,
            long configuredNanos,
            double pauseMspt,
            double resumeMspt
    ) {
        // Non-finite or negative readings are treated as 50.
        if (!Double.isFinite(observedMspt) || observedMspt < 0.0D) {
            observedMspt = 50.0D;
        }
        // Each call moves the average 10% toward the reading; from 20, a reading of 50 gives 23.
        smoothedMspt = smoothedMspt * 0.9D + observedMspt * 0.1D;

        // The average selects a scale of 1, 0.75, 0.5 or 0.25 at the thresholds 30, 38 and 43.
        double factor = smoothedMspt < 30.0D ? 1.0D
                : smoothedMspt < 38.0D ? 0.75D
                : smoothedMspt < 43.0D ? 0.50D
                : 0.25D;
        // Example: caller limit 100, configured 64 and factor 0.75 give 48 blocks and 1,125,000
        // ns. Blocks never drop below 1 and nanos never below 250,000.
        int ceiling = Math.max(1, Math.min(callerBlockLimit, configuredBlockLimit));
        int blocks = Math.max(1, (int) Math.floor(ceiling * factor));
        long nanos = (long) (Math.max(1L, configuredNanos) * factor);
        return new Budget(
                blocks,
                Math.max(250_000L, nanos),
                false,
                smoothedMspt
        );
    }

    public record Budget(
            int maxBlocks,
            long maxNanos,
            boolean paused,
            double smoothedMspt
    ) {
    }

    /**
     * Scales a positive base by the multiplier capped at 10, rounding up with a minimum of 1; for
     * example, 64 and 0.3 give 20. A negative multiplier returns the base unchanged.
     */
    static int profileBlockCeiling(int configuredNormalBudget, float multiplier) {
        if (configuredNormalBudget <= 0) {
            throw new IllegalArgumentException("budget must be positive");
        }
        if (multiplier < 0.0F) {
            return configuredNormalBudget;
        }
        return Math.max(1, (int) Math.ceil(
                configuredNormalBudget * Math.min(10.0F, multiplier)));
    }
}
