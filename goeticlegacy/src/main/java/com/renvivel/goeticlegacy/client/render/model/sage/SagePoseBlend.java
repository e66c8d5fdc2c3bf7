/*
 * Snapshots a fixed list of parts and later blends each part from that snapshot toward whatever
 * pose was applied since. Callers capture first, then pose the parts, then call blendToCurrent.
 * The saved array is sized once from the list length. Offsets and scales are interpolated
 * linearly. The three angles are turned into quaternions, slerped and turned back, with a separate
 * branch when the Y angle nears ±π/2.
 */
package com.renvivel.goeticlegacy.client.render.model.sage;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;

final class SagePoseBlend {
    private final List<ModelPart> parts;
    /**
     * Stride of nine floats per part: three offsets, three angles, three scales, so part k starts
     * at index 9k.
     */
    private final float[] saved;
    private final Quaternionf from = new Quaternionf();
    private final Quaternionf to = new Quaternionf();

    SagePoseBlend(final List<ModelPart> parts) {
        this.parts = parts;
        this.saved = new float[parts.size() * 9];
    }

    /** Stores every part's position, rotation and scale. */
    void capture() {
        int offset = 0;
        for (final ModelPart part : this.parts) {
            this.saved[offset++] = part.f_104200_;
            this.saved[offset++] = part.f_104201_;
            this.saved[offset++] = part.f_104202_;
            this.saved[offset++] = part.f_104203_;
            this.saved[offset++] = part.f_104204_;
            this.saved[offset++] = part.f_104205_;
            this.saved[offset++] = part.f_233553_;
            this.saved[offset++] = part.f_233554_;
            this.saved[offset++] = part.f_233555_;
        }
    }

    /**
     * Blends from the saved pose toward the current pose by the given weight;
     * rotations are interpolated as quaternions.
     */
    void blendToCurrent(final float weight) {
        // At weight 1 or above the current pose is already the target, so nothing is written.
        if (weight >= 1.0F) {
            return;
        }
        int offset = 0;
        for (final ModelPart part : this.parts) {
            part.f_104200_ = mix(this.saved[offset++], part.f_104200_, weight);
            part.f_104201_ = mix(this.saved[offset++], part.f_104201_, weight);
            part.f_104202_ = mix(this.saved[offset++], part.f_104202_, weight);
            final float fromX = this.saved[offset++];
            final float fromY = this.saved[offset++];
            final float fromZ = this.saved[offset++];
            // Both rotations are built in Z, Y, X order from the parts' angles, matching the order
            // in which the angles are read back below.
            this.from.rotationZYX(fromZ, fromY, fromX);
            this.to.rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
            // The result is written into the reused from quaternion, which the Euler extraction
            // then reads.
            this.from.slerp(this.to, weight).normalize();
            final double qx = this.from.x;
            final double qy = this.from.y;
            final double qz = this.from.z;
            final double qw = this.from.w;
            // Sine of the blended Y angle, used to detect the singular case.
            final double sinY = 2.0D * (qw * qy - qx * qz);
            // At weight 0 or below, the saved angles are copied back exactly, avoiding round-trip
            // error from the quaternion conversion.
            if (weight <= 0.0F) {
                part.f_104203_ = fromX;
                part.f_104204_ = fromY;
                part.f_104205_ = fromZ;
            } else if (Math.abs(sinY) > 0.999999D) {
                // Gimbal lock: X and Z are not separable, so fold the turn into Z.
                part.f_104203_ = 0.0F;
                // sinY of 1 gives Y = +π/2, and −1 gives −π/2.
                part.f_104204_ = (float) Math.copySign(Math.PI / 2.0D, sinY);
                part.f_104205_ = (float) Math.atan2(
                        2.0D * (qw * qz - qx * qy),
                        1.0D - 2.0D * (qx * qx + qz * qz));
            } else {
                // Regular case: X and Z come from half-angle atan2 forms, and Y from asin of sinY.
                part.f_104203_ = (float) Math.atan2(
                        qy * qz + qw * qx,
                        0.5D - qx * qx - qy * qy);
                part.f_104204_ = (float) Math.asin(sinY);
                part.f_104205_ = (float) Math.atan2(
                        qx * qy + qw * qz,
                        0.5D - qy * qy - qz * qz);
            }
            part.f_233553_ = mix(this.saved[offset++], part.f_233553_, weight);
            part.f_233554_ = mix(this.saved[offset++], part.f_233554_, weight);
            part.f_233555_ = mix(this.saved[offset++], part.f_233555_, weight);
        }
    }

    /**
     * Linear blend: mix(2, 6, 0.25) = 3.
     */
    private static float mix(final float from, final float to, final float weight) {
        return from + (to - from) * weight;
    }
}
