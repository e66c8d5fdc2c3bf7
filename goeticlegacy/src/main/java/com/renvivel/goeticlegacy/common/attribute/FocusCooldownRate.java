/*
 * Scales a focus cooldown by a rate within fixed TimingBounds, using the upstream ticks as both
 * the current and the base value.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.renvivel.goeticlegacy.api.attribute.TimingBounds;

public final class FocusCooldownRate {
    private static final TimingBounds BOUNDS = new TimingBounds(4, 0.25D);

    private FocusCooldownRate() {
    }

    public static int apply(int upstreamTicks, double rate) {
        return BOUNDS.apply(upstreamTicks, upstreamTicks, rate);
    }
}
