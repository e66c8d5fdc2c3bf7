package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Stretched octahedron with domain warping. A faceted rhombic form (an L1 ball
 * stretched along Y) whose sampling domain is displaced by low-frequency noise.
 *
 * <p>The warp displacement is bounded by {@code warpAmp}; {@link #maxGradient()}
 * grows with {@code warpAmp} to account for it.
 */
public final class StretchedOctahedronField implements FieldNode {

    private static final double WARP_FREQ = 0.05;

    private final double cx, cy, cz;
    private final double scale;
    private final double stretch;
    private final double warpAmp;
    private final ImprovedNoise noise;

    /**
     * Create a warped, vertically stretched octahedron.
     *
     * @param cx center X
     * @param cy center Y
     * @param cz center Z
     * @param scale base radius
     * @param stretch vertical (Y) stretch factor
     * @param warpAmp noise-domain warp amplitude in blocks
     * @param noise shared noise used to warp the sampling domain
     */
    public StretchedOctahedronField(double cx, double cy, double cz,
                                    double scale, double stretch, double warpAmp,
                                    ImprovedNoise noise) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.scale = scale;
        this.stretch = stretch;
        this.warpAmp = warpAmp;
        this.noise = noise;
    }

    @Override
    public double sample(double x, double y, double z) {
        double dx = x - cx;
        double dy = y - cy;
        double dz = z - cz;

        // Low-frequency domain warp, one offset noise sample per axis.
        double f = WARP_FREQ;
        // The +100 offsets decorrelate the three axes so the warp is not the same along a
        // diagonal.
        double n1 = noise.m_164308_(dx * f + 100, dy * f, dz * f);
        double n2 = noise.m_164308_(dx * f, dy * f + 100, dz * f);
        double n3 = noise.m_164308_(dx * f, dy * f, dz * f + 100);

        // Each noise value is scaled by warpAmp, so the shift per axis follows warpAmp directly.
        dx += n1 * warpAmp;
        dy += n2 * warpAmp;
        dz += n3 * warpAmp;

        // Dividing Y by stretch makes the vertical tips stretch times farther out; e.g. scale 20,
        // stretch 3 reaches y = ±60 and x = ±20.
        double ry = dy / stretch;
        // An L1 ball: faces are flat planes, giving the faceted rhombic outline, positive inside.
        return scale - (Math.abs(dx) + Math.abs(ry) + Math.abs(dz));
    }

    @Override
    public double maxGradient() {
        // Base slope of the L1 shape plus a term for the warp amplitude.
        return 1.75 + warpAmp * 2.5;
    }
}
