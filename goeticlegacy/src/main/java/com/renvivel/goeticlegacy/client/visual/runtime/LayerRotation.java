/*
 * Describes a rotation channel with a unit axis, an angle source and a curve. The constructor
 * rejects null parts, a non-finite value or a near-zero axis, and then normalizes the axis. sample
 * picks the angle in degrees, scales it by the curve at normalized age, wraps it and returns an
 * axis-angle quaternion.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;

import org.joml.Quaternionf;

/** Rotation around a normalized axis, driven by a constant or an external parameter. */
public record LayerRotation(
        VisualVec3 axis,
        float value,
        String external,
        ScalarCurve curve
) {
    /**
     * Zero degrees about +Z, so sampling it returns an identity rotation.
     */
    public static final LayerRotation NONE = new LayerRotation(
            new VisualVec3(0.0F, 0.0F, 1.0F),
            0.0F,
            "",
            ScalarCurve.linear(1.0F, 1.0F)
    );

    public LayerRotation {
        if (axis == null || !Float.isFinite(value) || external == null || curve == null) {
            throw new IllegalArgumentException("Invalid rotation channel");
        }
        double length = Math.sqrt(
                (double) axis.x() * axis.x()
                        + (double) axis.y() * axis.y()
                        + (double) axis.z() * axis.z()
        );
        // An axis shorter than 1e-8 cannot be normalized and is rejected.
        if (length < 0.00000001D) throw new IllegalArgumentException("Rotation axis must be non-zero");
        axis = new VisualVec3(
                (float) (axis.x() / length),
                (float) (axis.y() / length),
                (float) (axis.z() / length)
        );
    }

    /** "$age" and "$normalizedAge" select the runtime clock instead of an input parameter. */
    public Quaternionf sample(RuntimeParameters input, float seconds, float normalized) {
        float degrees = switch (external) {
            case "$age" -> seconds; case "$normalizedAge" -> normalized;
            // Other names are looked up in the input, with the constant value as the fallback.
            default -> input.getScalar(external, value);
        };
        degrees *= curve.sample(normalized);
        // Both the angle source and the curve factor can produce a non-finite result, so the check
        // comes after scaling.
        if (!Float.isFinite(degrees)) throw new IllegalArgumentException("Rotation overflow");
        // The remainder keeps the angle inside ±360 before conversion; for example, 370 degrees
        // becomes 10.
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees % 360F), axis.x(), axis.y(), axis.z());
    }
}
