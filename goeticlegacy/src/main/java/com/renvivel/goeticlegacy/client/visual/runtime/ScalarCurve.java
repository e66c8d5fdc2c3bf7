package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.Arrays;

/// Fixed, immutable scalar sampler shared by visual drivers.
///
/// Points are finite samples over normalized age. The array is copied so later caller mutation
/// cannot alter the curve. Empty or non-finite input fails construction.
public record ScalarCurve(float[] points) {
    public ScalarCurve {
        if (points == null || points.length == 0) throw new IllegalArgumentException("Curve needs points");
        // The clone happens before validation so the checked array is exactly the one kept.
        points = points.clone();
        for (float point : points) if (!Float.isFinite(point)) throw new IllegalArgumentException("Non-finite curve value");
    }

    /// Linearly interpolates at normalized `age`, clamped to `[0, 1]`.
    ///
    /// A one-sample curve returns its only value.
    public float sample(float age) {
        float clamped = Math.max(0F, Math.min(1F, age));
        if (points.length == 1) return points[0];
        float position = clamped * (points.length - 1);
        // The index is capped at length - 2 so index + 1 stays in range at age 1. For points [0,
        // 10, 20] at age 1, position is 2, index is 1, local is 1, and the result is 20.
        int index = Math.min(points.length - 2, (int) Math.floor(position));
        float local = position - index;
        // Example: [0, 10, 20] at age 0.75 gives position 1.5, index 1 and local 0.5, so the
        // result is 15.
        return points[index] + (points[index + 1] - points[index]) * local;
    }

    /// Returns a copy; callers cannot change the sampled curve.
    public float[] points() { return points.clone(); }

    public static ScalarCurve linear(float from, float to) { return new ScalarCurve(new float[]{from, to}); }
    @Override public String toString() { return Arrays.toString(points); }
}
