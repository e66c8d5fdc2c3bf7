/*
 * Three-component vector with finite components, blended one axis at a time with the shared scalar
 * mix.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

public record TimelineVec3(double x, double y, double z) {
    public TimelineVec3 {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Timeline vec3 components must be finite");
        }
    }

    /**
     * The constructor rejects non-finite results, so blending huge values that overflow throws
     * instead of returning infinity.
     */
    static TimelineVec3 lerp(TimelineVec3 a, TimelineVec3 b, double t) {
        return new TimelineVec3(
                TimelineVec2.mix(a.x, b.x, t),
                TimelineVec2.mix(a.y, b.y, t),
                TimelineVec2.mix(a.z, b.z, t)
        );
    }
}
