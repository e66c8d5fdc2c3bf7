/*
 * Immutable playback settings handed to a controller's play call, validated when built, with
 * factories for the two common full-speed cases that start at time zero with no transition.
 */
package com.renvivel.goeticlegacy.client.visual.animation;

import java.util.Objects;

public record VisualAnimationPlayback(
        float speed,
        VisualAnimationLoop loopMode,
        float transitionSeconds,
        float initialTimeSeconds
) {
    public static VisualAnimationPlayback once() {
        return new VisualAnimationPlayback(1.0F, VisualAnimationLoop.ONCE, 0.0F, 0.0F);
    }

    public static VisualAnimationPlayback looping() {
        return new VisualAnimationPlayback(1.0F, VisualAnimationLoop.LOOP, 0.0F, 0.0F);
    }

    public VisualAnimationPlayback {
        // Negative speeds pass this check; only zero, NaN and infinities are rejected.
        if (!Float.isFinite(speed) || speed == 0.0F) {
            throw new IllegalArgumentException("Animation speed must be finite and non-zero");
        }
        Objects.requireNonNull(loopMode, "loopMode");
        if (!Float.isFinite(transitionSeconds) || transitionSeconds < 0.0F) {
            throw new IllegalArgumentException("Transition duration must be finite and non-negative");
        }
        // Unlike the transition length, the start time has no lower bound, so a negative initial
        // time is accepted.
        if (!Float.isFinite(initialTimeSeconds)) {
            throw new IllegalArgumentException("Initial animation time must be finite");
        }
    }
}
