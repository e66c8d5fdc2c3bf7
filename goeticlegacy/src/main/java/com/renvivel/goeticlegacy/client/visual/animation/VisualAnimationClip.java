/*
 * Immutable record of a named animation clip and its length in seconds; construction rejects a
 * null name and negative or non-finite durations.
 */
package com.renvivel.goeticlegacy.client.visual.animation;

import java.util.Objects;

public record VisualAnimationClip(String name, float durationSeconds) {
    public VisualAnimationClip {
        Objects.requireNonNull(name, "name");
        if (!Float.isFinite(durationSeconds) || durationSeconds < 0.0F) {
            throw new IllegalArgumentException("Animation duration must be finite and non-negative");
        }
    }
}
