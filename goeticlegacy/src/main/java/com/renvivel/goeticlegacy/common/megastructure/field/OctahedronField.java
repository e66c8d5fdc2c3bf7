/*
 * Gives an octahedron of L1 radius scale centred at (cx, cy, cz), positive inside. The offset is
 * first shifted by noise, then rotated about axis (ax, ay, az) by angle, before the L1 distance is
 * taken.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

public final class OctahedronField implements FieldNode {
    public static final double WARP_FREQ = 0.05;
    public static final double WARP_AMP = 2.5;
    private final double cx, cy, cz, scale, ax, ay, az, angle, warpAmp;
    private final ImprovedNoise noise;

    public OctahedronField(double cx, double cy, double cz, double scale,
                           double ax, double ay, double az, double angle, double warpAmp, ImprovedNoise noise) {
        this.cx = cx; this.cy = cy; this.cz = cz; this.scale = scale;
        this.ax = ax; this.ay = ay; this.az = az; this.angle = angle; this.warpAmp = warpAmp; this.noise = noise;
    }

    @Override public double sample(double x, double y, double z) {
        double dx = x - cx;
        double dy = y - cy;
        double dz = z - cz;

        // Domain warp: shift sample position by low-frequency noise, distorting flat faces
        double f = WARP_FREQ;
        // The +100 offsets make each axis read a different region of the same noise.
        double n1 = noise.m_164308_(dx * f + 100, dy * f, dz * f);
        double n2 = noise.m_164308_(dx * f, dy * f + 100, dz * f);
        double n3 = noise.m_164308_(dx * f, dy * f, dz * f + 100);
        dx += n1 * warpAmp;
        dy += n2 * warpAmp;
        dz += n3 * warpAmp;

        // Rodrigues: rotate into the octahedron's local space
        double qx = ax, qy = ay, qz = az, a = angle;
        double cosA = Math.cos(a);
        double sinA = Math.sin(a);
        double ic = 1.0 - cosA;
        // This is a pure rotation only when (ax, ay, az) has unit length; otherwise the result is
        // scaled as well.
        double rx = (ic * qx * qx + cosA)     * dx + (ic * qx * qy - sinA * qz) * dy + (ic * qx * qz + sinA * qy) * dz;
        double ry = (ic * qx * qy + sinA * qz) * dx + (ic * qy * qy + cosA)     * dy + (ic * qy * qz - sinA * qx) * dz;
        double rz = (ic * qx * qz - sinA * qy) * dx + (ic * qy * qz + sinA * qx) * dy + (ic * qz * qz + cosA)     * dz;

        // Returns scale minus the L1 norm; for example, scale 10 at local (3, 2, 1) gives 4.
        return scale - (Math.abs(rx) + Math.abs(ry) + Math.abs(rz));
    }

    /**
     * The bound grows with warpAmp: warpAmp 2 gives 1.75 + 2·2.5 = 6.75.
     */
    @Override public double maxGradient() { return 1.75 + warpAmp * WARP_AMP; }
}
