/*
 * Pairs a rift-local point with its normal. It rejects null vectors, nonfinite values, and a
 * normal that misses unit length by more than 1e-6.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import net.minecraft.world.phys.Vec3;

/** One surface point and its unit outward normal in rift-local space. */
public record RiftSurface(Vec3 positionLocal,
                          Vec3 outwardNormalLocal) {
    public RiftSurface {
        if (positionLocal == null || outwardNormalLocal == null ||
            !Double.isFinite(positionLocal.m_82556_()) ||
            !Double.isFinite(outwardNormalLocal.m_82556_()) ||
            Math.abs(outwardNormalLocal.m_82556_() - 1.0) > 1.0e-6)
            throw new IllegalArgumentException("Surface requires a finite position and unit normal");
    }
}
