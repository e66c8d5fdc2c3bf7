/*
 * A value at a finite, non-negative time, plus the easing for the segment toward the following
 * key; a track never reads the easing on its last key.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.Objects;

public record TimelineKeyframe<T>(
        double seconds,
        T value,
        TimelineEasing easingToNext
) {
    public TimelineKeyframe {
        if (!Double.isFinite(seconds) || seconds < 0.0d) {
            throw new IllegalArgumentException("Keyframe time must be finite and non-negative");
        }
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(easingToNext, "easingToNext");
    }

    /**
     * Uses linear easing toward the next key.
     */
    public static <T> TimelineKeyframe<T> at(double seconds, T value) {
        return new TimelineKeyframe<>(seconds, value, TimelineEasing.LINEAR);
    }

    public static <T> TimelineKeyframe<T> at(
            double seconds, T value, TimelineEasing easingToNext) {
        return new TimelineKeyframe<>(seconds, value, easingToNext);
    }
}
