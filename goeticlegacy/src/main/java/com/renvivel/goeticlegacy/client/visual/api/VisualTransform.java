/*
 * Immutable position, quaternion rotation and per-axis scale for a visual, checked on construction
 * to be finite with a rotation that is not near zero. The with-methods return a new transform that
 * changes one part and keeps the rest. apply writes the transform onto a pose stack relative to
 * the camera by translating, then rotating, then scaling.
 */
package com.renvivel.goeticlegacy.client.visual.api;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public record VisualTransform(
        double x,
        double y,
        double z,
        float rotationX,
        float rotationY,
        float rotationZ,
        float rotationW,
        float scaleX,
        float scaleY,
        float scaleZ
) {
    /**
     * Origin position, identity quaternion with w = 1, and unit scale on every axis.
     */
    public static final VisualTransform IDENTITY =
            new VisualTransform(0.0, 0.0, 0.0, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F);

    public static VisualTransform at(Vec3 position) {
        return IDENTITY.withPosition(position);
    }

    public VisualTransform {
        if (!Double.isFinite(x)
                || !Double.isFinite(y)
                || !Double.isFinite(z)
                || !Float.isFinite(rotationX)
                || !Float.isFinite(rotationY)
                || !Float.isFinite(rotationZ)
                || !Float.isFinite(rotationW)
                || !Float.isFinite(scaleX)
                || !Float.isFinite(scaleY)
                || !Float.isFinite(scaleZ)) {
            throw new IllegalArgumentException("Visual transform components must be finite");
        }
        // The rotation need not be unit length; only a squared length below 1e-12 is rejected. For
        // example, (0, 0, 0, 1e-7) gives 1e-14 and throws, while the identity gives 1 and passes.
        float rotationLengthSqr = rotationX * rotationX
                + rotationY * rotationY
                + rotationZ * rotationZ
                + rotationW * rotationW;
        if (rotationLengthSqr < 1.0e-12F) {
            throw new IllegalArgumentException("Visual transform rotation must be non-zero");
        }
    }

    public VisualTransform withPosition(Vec3 position) {
        // Copies the vector's three coordinates and keeps the current rotation and scale.
        return new VisualTransform(
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                rotationX,
                rotationY,
                rotationZ,
                rotationW,
                scaleX,
                scaleY,
                scaleZ
        );
    }

    public VisualTransform withRotation(Quaternionf rotation) {
        // Takes the quaternion's components as they are, without normalizing; a zero quaternion
        // makes the constructor throw.
        return new VisualTransform(
                x,
                y,
                z,
                rotation.x,
                rotation.y,
                rotation.z,
                rotation.w,
                scaleX,
                scaleY,
                scaleZ
        );
    }

    public VisualTransform withScale(float uniformScale) {
        return withScale(uniformScale, uniformScale, uniformScale);
    }

    /**
     * Scales are only checked for being finite, so zero or negative values are accepted.
     */
    public VisualTransform withScale(float xScale, float yScale, float zScale) {
        return new VisualTransform(
                x,
                y,
                z,
                rotationX,
                rotationY,
                rotationZ,
                rotationW,
                xScale,
                yScale,
                zScale
        );
    }

    /**
     * Returns the squared distance, with no square root, so compare it against a squared radius; a
     * distance of 128 corresponds to 16384.
     */
    public double distanceToSqr(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public void apply(PoseStack pose, double cameraX, double cameraY, double cameraZ) {
        // The camera position is subtracted in double before the pose call, and because
        // translation comes first, the rotation and scale that follow act about the visual's own
        // position, not the camera's.
        pose.m_85837_(x - cameraX, y - cameraY, z - cameraZ);
        pose.m_252781_(new Quaternionf(rotationX, rotationY, rotationZ, rotationW));
        pose.m_85841_(scaleX, scaleY, scaleZ);
    }
}
