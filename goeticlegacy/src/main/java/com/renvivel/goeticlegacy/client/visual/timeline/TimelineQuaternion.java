/*
 * Unit quaternion for timeline rotations, with axis-angle construction and spherical interpolation
 * between keys. The constructor normalizes every instance, so the results of both the linear and
 * the slerp branch come out at unit length.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

public record TimelineQuaternion(double x, double y, double z, double w) {
    public static final TimelineQuaternion IDENTITY =
            new TimelineQuaternion(0.0d, 0.0d, 0.0d, 1.0d);

    public TimelineQuaternion {
        if (!Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || !Double.isFinite(w)) {
            throw new IllegalArgumentException("Timeline quaternion components must be finite");
        }
        // Near-zero inputs are rejected because dividing by their length would not give a usable
        // direction.
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        if (length < 1.0e-12d) {
            throw new IllegalArgumentException("Timeline quaternion must be non-zero");
        }
        x /= length;
        y /= length;
        z /= length;
        w /= length;
    }

    public static TimelineQuaternion axisAngle(
            double axisX, double axisY, double axisZ, double radians) {
        double length = Math.sqrt(
                axisX * axisX + axisY * axisY + axisZ * axisZ);
        if (length < 1.0e-12d || !Double.isFinite(radians)) {
            throw new IllegalArgumentException("Axis and angle must be finite and non-zero");
        }
        // Example: axis (0, 0, 2) with π radians gives a half angle of π/2 and a scale of 1/2, so
        // the result is (0, 0, 1, 0).
        double half = radians * 0.5d;
        double scale = Math.sin(half) / length;
        return new TimelineQuaternion(
                axisX * scale,
                axisY * scale,
                axisZ * scale,
                Math.cos(half)
        );
    }

    static TimelineQuaternion slerp(
            TimelineQuaternion a, TimelineQuaternion b, double t) {
        double dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        double bx = b.x;
        double by = b.y;
        double bz = b.z;
        double bw = b.w;
        // q and -q describe the same rotation, so flipping b when the dot product is negative
        // makes the blend take the shorter arc.
        if (dot < 0.0d) {
            dot = -dot;
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
        }
        // When the two are nearly aligned, sinTheta approaches zero, so a plain component mix is
        // used and the constructor renormalizes it.
        if (dot > 0.9995d) {
            return new TimelineQuaternion(
                    TimelineVec2.mix(a.x, bx, t),
                    TimelineVec2.mix(a.y, by, t),
                    TimelineVec2.mix(a.z, bz, t),
                    TimelineVec2.mix(a.w, bw, t)
            );
        }
        // Clamps the dot product into the domain of acos before taking the angle between the two
        // rotations.
        double theta = Math.acos(Math.max(-1.0d, Math.min(1.0d, dot)));
        double sinTheta = Math.sin(theta);
        double left = Math.sin((1.0d - t) * theta) / sinTheta;
        double right = Math.sin(t * theta) / sinTheta;
        return new TimelineQuaternion(
                a.x * left + bx * right,
                a.y * left + by * right,
                a.z * left + bz * right,
                a.w * left + bw * right
        );
    }
}
