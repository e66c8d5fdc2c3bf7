/*
 * Produces a density field of thin web strands from two seeded noise fields, confined to a Y band
 * and a horizontal disc around the centre. The constructor seeds both noises from the centre and
 * scale; sample evaluates them in centre-relative coordinates, turns each into a thin sheet term,
 * blends the two, fades the rim, and carves a gap around the 2048-spaced grid. Outside the band or
 * disc it returns -100.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Web-like sheet field: two squared noise fields are smoothly blended into thin sheets, limited to a
 * height band and a horizontal radius around the centre.
 */
public final class WebField implements FieldNode {
    public static final double LEGACY_HEIGHT_MIN = 40.0;
    public static final double LEGACY_HEIGHT_MAX = 600.0;
    /**
     * Default Y band, used by the four-argument constructor.
     */
    public static final double HEIGHT_MIN = 60.0;
    public static final double HEIGHT_MAX = 420.0;
    private static final double OUTSIDE_DENSITY = -100.0;
    // Blend width of the smooth combination of the two sheets.
    private static final double K = -0.09;
    // Domain offsets for the second noise.
    private static final double SHIFT_X = 12422.01;
    private static final double SHIFT_Y = 25887.36;
    private static final double SHIFT_Z = 46888.213;

    private final double cx, cy, cz;
    private final double extent;
    private final double heightMin;
    private final double heightMax;
    private final NormalNoise first, second;

    public WebField(double cx, double cy, double cz, double scale) {
        this(cx, cy, cz, scale, HEIGHT_MIN, HEIGHT_MAX);
    }

    public WebField(double cx, double cy, double cz, double scale, double heightMin, double heightMax) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.extent = scale;
        this.heightMin = heightMin;
        this.heightMax = heightMax;
        long seed = seedOf(cx, cy, cz, scale);
        // Each noise XORs the shared seed with its own constant so the two sheet patterns differ.
        this.first = NormalNoise.m_230504_(RandomSource.m_216335_(seed ^ 0x32D4A91BL), -7, 1.0);
        this.second = NormalNoise.m_230504_(RandomSource.m_216335_(seed ^ 0x71C8E53DL), -7, 1.0);
    }

    @Override
    public double sample(double x, double y, double z) {
        // The band compares absolute y, not y relative to cy.
        if (y < heightMin || y > heightMax) return OUTSIDE_DENSITY;
        double dx = x - cx, dy = y - cy, dz = z - cz;
        double distance = Math.hypot(dx, dz);
        // The horizontal limit ignores height, so the field fills a cylinder of radius extent.
        if (distance > extent) return OUTSIDE_DENSITY;

        double f1 = first.m_75380_(dx * 1.6, dy * 1.6, dz * 1.6);
        // f * f - 0.03 is negative only where |f| < about 0.17, a thin sheet around the noise's
        // zero surface.
        double web1 = f1 * f1 - 0.03;
        double f2 = second.m_75380_(dx * 1.7 + SHIFT_X, dy * 1.7 + SHIFT_Y, dz * 1.7 + SHIFT_Z);
        double web2 = f2 * f2 - 0.04;

        // Polynomial smooth blend of the two sheets.
        double h = clamp(0.5 * (web1 - web2) / K + 0.5, 0.0, 1.0);
        double mixed = web1 + h * (web2 - web1);
        // With K negative this acts as a smooth maximum of the two terms, so density is positive
        // only where both sheets overlap; web1 = -0.02, web2 = -0.03 gives h ≈ 0.444, mixed ≈
        // -0.0244, density ≈ 0.0022.
        double density = -(mixed - K * h * (1.0 - h));

        // Fade the density out toward the outer radius.
        density -= smoothstep(extent * 0.78, extent, distance) * 0.06;

        // Keep a gap around the plot grid (2048 spacing) between Y 32 and 160.
        double spacing = 2048.0;
        // px and pz are the nearest grid point on each axis.
        double px = Math.rint(x / spacing) * spacing;
        double pz = Math.rint(z / spacing) * spacing;
        double plotDistance = Math.hypot(x - px, z - pz);
        if (y >= 32.0 && y <= 160.0) {
            if (plotDistance <= 300.0) return OUTSIDE_DENSITY;
            // Between 300 and 360 blocks the density is lowered by up to 0.08; at 330 the
            // smoothstep is 0.5, so 0.04 is subtracted.
            if (plotDistance < 360.0) {
                density -= (1.0 - smoothstep(300.0, 360.0, plotDistance)) * 0.08;
            }
        }
        return density;
    }

    @Override
    public double maxGradient() {
        return 0.25;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Hermite curve rising from 0 at e0 to 1 at e1, clamped outside that range.
     */
    private static double smoothstep(double e0, double e1, double value) {
        double t = clamp((value - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Same weights and mixing as OrganicStructureField's seed, so equal centres and scales share a
     * base seed before each class applies its own XOR constants.
     */
    private static long seedOf(double x, double y, double z, double scale) {
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1 + scale * 5.9);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }
}
