/*
 * Position, rotation and scale of one node, with an identity value of zero offset, no rotation and
 * unit scale.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.Objects;

public record TimelineTransform(
        TimelineVec3 position,
        TimelineQuaternion rotation,
        TimelineVec3 scale
) {
    public static final TimelineTransform IDENTITY = new TimelineTransform(
            new TimelineVec3(0.0d, 0.0d, 0.0d),
            TimelineQuaternion.IDENTITY,
            new TimelineVec3(1.0d, 1.0d, 1.0d)
    );

    public TimelineTransform {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(scale, "scale");
    }

    /**
     * Blends position and scale linearly and rotation by slerp, all with the same fraction t, so t
     * of 0.5 gives the midpoint of each part.
     */
    static TimelineTransform interpolate(
            TimelineTransform a, TimelineTransform b, double t) {
        return new TimelineTransform(
                TimelineVec3.lerp(a.position, b.position, t),
                TimelineQuaternion.slerp(a.rotation, b.rotation, t),
                TimelineVec3.lerp(a.scale, b.scale, t)
        );
    }
}
