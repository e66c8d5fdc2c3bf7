package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * A cloud/web mass built from two squared {@link NormalNoise} lobes blended together, so
 * the density forms thin sheets where the noise is near zero. It is limited to y in
 * [40, 600] and to a horizontal radius of {@code extent}, thins out toward that edge, and
 * is hollowed by round openings on a 2048-block grid between y=32 and y=160.
 */
public final class WebField implements FieldNode {

    private final double cx, cy, cz;
    private final double extent;
    private final NormalNoise f1, f2;

    private static final double K = -0.09;

    public WebField(double cx, double cy, double cz, double scale) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.extent = scale;
        long s = seedOf(cx, cy, cz, scale);
        // XOR with two different constants gives the two noises distinct seeds from one
        // spire-independent position hash.
        this.f1 = NormalNoise.m_230504_(RandomSource.m_216335_(s ^ 0x32D4A91BL), -7, new double[]{1.0});
        this.f2 = NormalNoise.m_230504_(RandomSource.m_216335_(s ^ 0x71C8E53DL), -7, new double[]{1.0});
    }

    @Override
    public double sample(double x, double y, double z) {
        // Outside y 40..600 the field is always air, whatever the center.
        if (y < 40.0 || y > 600.0) return -1.0; // only within the vertical band

        double dx = x - cx, dy = y - cy, dz = z - cz;
        double r = Math.hypot(dx, dz);
        if (r > extent) return -1.0;

        // Two noise lobes at slightly different frequencies; the second is offset so the
        // lobes are uncorrelated.
        double f = 1.6;
        double a = f1.m_75380_(dx * f, dy * f, dz * f);
        a = a * a - 0.03;
        // The large offsets and 1.7 factor move the second lobe away from the first so their zero
        // sheets do not coincide.
        double b = f2.m_75380_(dx * 1.7 + 12422.01, dy * 1.7 + 25887.36, dz * 1.7 + 46888.213);
        b = b * b - 0.04;
        // h blends between the two lobes over a width of 0.09, as in a smooth minimum.
        double h = clamp(0.5 * (a - b) / 0.09 + 0.5, 0, 1);
        double mixed = a + h * (b - a);
        // K is negative, so the term adds up to 0.0225 at h = 0.5, pushing blended regions toward
        // air.
        double band = mixed - K * h * (1 - h);   // negative → air: the gaps in the mass

        // Fade density down over the outer ~22% of the extent.
        band += smoothstep(extent * 0.78, extent, r) * 0.06;

        double density = -band;

        // ── Round openings centred on a 2048-block grid. ──
        double sector = 2048.0;
        // rint snaps to the nearest multiple of 2048, so openings center on world grid points, not
        // on this field's center.
        double cellX = Math.rint(x / sector) * sector;
        double cellZ = Math.rint(z / sector) * sector;
        double dist = Math.hypot(x - cellX, z - cellZ);
        // Air within 300 blocks of the cell center, with a softened brim out to 360.
        if (y >= 32.0 && y <= 160.0) {
            if (dist <= 300.0) {
                // Inside 300 blocks the value is forced to -1, which overrides the mass entirely
                // in that height range.
                density = -1.0;
            } else if (dist < 360.0) {
                density -= (1.0 - smoothstep(300.0, 360.0, dist)) * 0.08;
            }
        }
        return density;
    }

    @Override
    public double maxGradient() {
        return 0.25;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double smoothstep(double e0, double e1, double t) {
        t = clamp((t - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    private static long seedOf(double x, double y, double z, double s) {
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1 + s * 5.9);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }
}
