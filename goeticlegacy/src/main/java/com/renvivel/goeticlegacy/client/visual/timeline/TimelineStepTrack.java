/*
 * Holds a value that switches at keyframes without blending, as VisualTimeline uses it for
 * visibility.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.ArrayList;
import java.util.List;

public final class TimelineStepTrack<T> {
    private final List<TimelineKeyframe<T>> keys;

    public TimelineStepTrack(List<TimelineKeyframe<T>> keys) {
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Step track requires a keyframe");
        }
        // Keys are copied and must strictly increase in time; because key times are non-negative,
        // the initial -1 never rejects the first key.
        this.keys = List.copyOf(new ArrayList<>(keys));
        double previous = -1.0d;
        for (TimelineKeyframe<T> key : this.keys) {
            if (key.seconds() <= previous) {
                throw new IllegalArgumentException(
                        "Keyframe times must be strictly increasing");
            }
            previous = key.seconds();
        }
    }

    public T sample(double seconds) {
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException("Sample time must be finite");
        }
        // Times before the first key yield the first key's value. Example with keys true at 0 and
        // false at 2: sampling 1.9 gives true, and sampling 2 gives false.
        T value = keys.get(0).value();
        for (TimelineKeyframe<T> key : keys) {
            if (key.seconds() <= seconds) {
                value = key.value();
                continue;
            }
            break;
        }
        return value;
    }
}
