package com.renvivel.goeticlegacy.api.attribute;

/**
 * Duration policy for one spell class, with separate bounds per timing model:
 *
 * <ul>
 *   <li>{@code cast}: release-time duration.</li>
 *   <li>{@code interval}: the duration between repeated channel outputs.</li>
 *   <li>{@code castUp}: preparation duration.</li>
 * </ul>
 */
public record SpellTimingProfile(
        TimingBounds cast,
        TimingBounds interval,
        TimingBounds castUp
) {
    /**
     * A null component means no bounds exist for that timing model; this constant has none, so
     * nothing is supported.
     */
    public static final SpellTimingProfile UNSUPPORTED = new SpellTimingProfile(null, null, null);

    /**
     * Leaves castUp null, for spells that only bound cast and channel interval.
     */
    public SpellTimingProfile(TimingBounds cast, TimingBounds interval) {
        this(cast, interval, null);
    }
}
