/*
 * Two-component vector with finite components; it also hosts the scalar mix shared by the other
 * value types here.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

public record TimelineVec2(double x, double y) {
    public TimelineVec2 {
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            throw new IllegalArgumentException("Timeline vec2 components must be finite");
        }
    }

    static TimelineVec2 lerp(TimelineVec2 a, TimelineVec2 b, double t) {
        return new TimelineVec2(mix(a.x, b.x, t), mix(a.y, b.y, t));
    }

    /**
     * Linear blend: t of 0 gives a and 1 gives b, so 0.25 between 2 and 6 gives 3.
     */
    static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
