package com.renvivel.goeticlegacy.api.attribute;

/**
 * One explicit duration policy: an absolute tick floor and a floor as a fraction of the base duration.
 */
public record TimingBounds(int minimumTicks, double minimumBaseFraction) {
    /**
     * Rejects floors below 1 tick and fractions outside 0 to 1, or non-finite ones.
     */
    public TimingBounds {
        if (minimumTicks < 1 || !Double.isFinite(minimumBaseFraction)
                || minimumBaseFraction < 0 || minimumBaseFraction > 1) {
            throw new IllegalArgumentException("Invalid timing bounds");
        }
    }

    /**
     * Scales the upstream duration by 1/rate. Non-positive upstream, rate 1, and non-finite or
     * non-positive rates return upstream unchanged.
     */
    public int apply(int upstreamTicks, int baseTicks, double rate) {
        if (upstreamTicks <= 0 || !Double.isFinite(rate) || rate <= 0.0 || rate == 1.0) {
            return upstreamTicks;
        }
        // Rate is clamped to [0.25, 4.0]; floors only apply when speeding up
        rate = Math.max(0.25, Math.min(4.0, rate));
        // Rounds up so a shortened duration never drops below the exact quotient. For example, 15
        // ticks at rate 2 gives 8.
        int requested = (int)Math.min(Integer.MAX_VALUE, Math.ceil(upstreamTicks / rate));
        if (rate < 1.0) {
            return requested;
        }
        int floor = Math.max(minimumTicks,
                (int)Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0, baseTicks) * minimumBaseFraction)));
        // The floor never lengthens past upstream. For example, with bounds (4, 0.25) and base 20,
        // upstream 20 at rate 4 requests 5 and the floor is 5, so the result is 5. Upstream 3 at
        // rate 2 requests 2, and min(3, 5) gives 3.
        return Math.max(Math.min(upstreamTicks, floor), requested);
    }
}
