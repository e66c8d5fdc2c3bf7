/*
 * Keyframed track that blends neighbouring keys with a type-specific interpolator chosen by its
 * factory method. Outside the key range, sampling holds the first or last value. Inside it,
 * sampling finds the surrounding pair, eases the fraction between them and interpolates.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.ArrayList;
import java.util.List;

public final class TimelineTrack<T> {
    /**
     * Blends a toward b by the fraction t, which comes from the left key's easing.
     */
    @FunctionalInterface
    private interface Interpolator<T> {
        T interpolate(T a, T b, double t);
    }

    private final List<TimelineKeyframe<T>> keys;
    private final Interpolator<T> interpolator;

    private TimelineTrack(
            List<TimelineKeyframe<T>> keys,
            Interpolator<T> interpolator
    ) {
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("Timeline track requires a keyframe");
        }
        // Copies the keys and checks their strict time order; the segment search in sample depends
        // on this order.
        this.keys = List.copyOf(new ArrayList<>(keys));
        this.interpolator = interpolator;
        double previous = -1.0d;
        for (TimelineKeyframe<T> key : this.keys) {
            if (key.seconds() <= previous) {
                throw new IllegalArgumentException(
                        "Keyframe times must be strictly increasing");
            }
            previous = key.seconds();
        }
    }

    /**
     * Float values are checked to be finite before the track is built; the blend runs in double
     * and is narrowed back to float.
     */
    public static TimelineTrack<Float> floats(List<TimelineKeyframe<Float>> keys) {
        for (TimelineKeyframe<Float> key : keys) {
            if (!Float.isFinite(key.value())) {
                throw new IllegalArgumentException("Float keyframe must be finite");
            }
        }
        return new TimelineTrack<>(keys, (a, b, t) ->
                (float) TimelineVec2.mix(a.floatValue(), b.floatValue(), t));
    }

    public static TimelineTrack<TimelineVec2> vec2(
            List<TimelineKeyframe<TimelineVec2>> keys) {
        return new TimelineTrack<>(keys, TimelineVec2::lerp);
    }

    public static TimelineTrack<TimelineVec3> vec3(
            List<TimelineKeyframe<TimelineVec3>> keys) {
        return new TimelineTrack<>(keys, TimelineVec3::lerp);
    }

    public static TimelineTrack<TimelineQuaternion> quaternions(
            List<TimelineKeyframe<TimelineQuaternion>> keys) {
        return new TimelineTrack<>(keys, TimelineQuaternion::slerp);
    }

    public static TimelineTrack<TimelineTransform> transforms(
            List<TimelineKeyframe<TimelineTransform>> keys) {
        return new TimelineTrack<>(keys, TimelineTransform::interpolate);
    }

    public T sample(double seconds) {
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException("Sample time must be finite");
        }
        // At or before the first key, and at or after the last, the end value is held without
        // easing.
        if (seconds <= keys.get(0).seconds()) {
            return keys.get(0).value();
        }
        TimelineKeyframe<T> last = keys.get(keys.size() - 1);
        if (seconds >= last.seconds()) {
            return last.value();
        }
        for (int i = 0; i < keys.size() - 1; i++) {
            TimelineKeyframe<T> left = keys.get(i);
            TimelineKeyframe<T> right = keys.get(i + 1);
            if (seconds <= right.seconds()) {
                // Example with keys at 1 s and 3 s: sampling 1.5 s gives raw 0.25, which the left
                // key's easing maps before interpolation. The divisor is never zero because key
                // times strictly increase.
                double raw = (seconds - left.seconds())
                        / (right.seconds() - left.seconds());
                double eased = left.easingToNext().applyClamped(raw);
                return interpolator.interpolate(left.value(), right.value(), eased);
            }
        }
        // Reached only if no segment matched, which the end checks above rule out for a strictly
        // ordered list.
        throw new IllegalStateException("Unreachable timeline sample");
    }
}
