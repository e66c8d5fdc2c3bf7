/*
 * Samples a density for a web of strands inside a vertical cylinder around a centre, and returns a
 * fixed -100 outside the height band or beyond the horizontal extent. The constructor seeds a
 * Random from the centre and extent, so the same arguments always build the same two Family
 * instances. Each family projects the offset from the centre onto its own rotated axes and shapes
 * two noise fields into thin tubes along that axis. sample keeps the larger of the two families,
 * subtracts a rim fade, and clears a disc around each point of a 2048-block grid inside a fixed
 * height band.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * A bounded web separated into two broad strand families.
 * Each family is oriented along its own direction and varied by
 * low-frequency noise.
 */
public final class DirectionalWebField implements FieldNode {
    public static final double LEGACY_HEIGHT_MIN = 40.0;
    public static final double LEGACY_HEIGHT_MAX = 600.0;
    /** Default vertical band in which strands may appear. */
    public static final double HEIGHT_MIN = 60.0;
    public static final double HEIGHT_MAX = 420.0;

    private static final double OUTSIDE_DENSITY = -100.0;

    private final double cx;
    private final double cy;
    private final double cz;
    private final double extent;
    private final double heightMin;
    private final double heightMax;
    private final Family first;
    private final Family second;

    public DirectionalWebField(double cx, double cy, double cz, double extent) {
        this(cx, cy, cz, extent, HEIGHT_MIN, HEIGHT_MAX);
    }

    public DirectionalWebField(double cx, double cy, double cz, double extent,
                               double heightMin, double heightMax) {
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        this.extent = extent;
        this.heightMin = heightMin;
        this.heightMax = heightMax;

        // The geometry depends on the order of the draws below: reordering any nextDouble or
        // nextLong call changes both families for every seed.
        long seed = seedOf(cx, cy, cz, extent);
        Random rng = new Random(seed);

        // The second family is rotated away from the first family's bearing.
        double preferredBearing = rng.nextDouble() * Math.PI * 2.0;
        first = new Family(preferredBearing,
                -0.18 + rng.nextDouble() * 0.36, rng.nextLong());
        second = new Family(preferredBearing + 0.85 + rng.nextDouble() * 0.65,
                -0.24 + rng.nextDouble() * 0.48, rng.nextLong());
    }

    @Override
    public double sample(double x, double y, double z) {
        // Both bounds are inclusive, so a y equal to heightMin or heightMax is still sampled.
        if (y < heightMin || y > heightMax) {
            return OUTSIDE_DENSITY;
        }

        double dx = x - cx;
        double dy = y - cy;
        double dz = z - cz;
        // Only the horizontal distance is tested, so the bound is a cylinder; dy is limited only
        // by the height band.
        double horizontalDistance = Math.hypot(dx, dz);
        if (horizontalDistance > extent) {
            return OUTSIDE_DENSITY;
        }

        // Union of both families; the second is slightly thinned.
        double density = Math.max(first.sample(dx, dy, dz),
                second.sample(dx, dy, dz) - 0.006);

        // Fade the outer rim smoothly instead of cutting off at the hard limit.
        density -= smoothstep(extent * 0.74, extent, horizontalDistance) * 0.055;

        // Keep the 32-160 height band empty around every point of a 2048-block grid.
        double spacing = 2048.0;
        // rint snaps each coordinate to the nearest multiple of spacing. For example, x = 2100
        // becomes 2100 - 2048 = 52.
        double clearDistance = Math.hypot(
                x - Math.rint(x / spacing) * spacing,
                z - Math.rint(z / spacing) * spacing);
        if (y >= 32.0 && y <= 160.0) {
            if (clearDistance <= 300.0) {
                return OUTSIDE_DENSITY;
            }
            // Between 300 and 370 blocks the penalty falls from 0.07 to 0. At 335 the smoothstep
            // is 0.5, so 0.035 is subtracted.
            if (clearDistance < 370.0) {
                density -= (1.0 - smoothstep(300.0, 370.0, clearDistance)) * 0.07;
            }
        }
        return density;
    }

    @Override
    public double maxGradient() {
        return 0.35;
    }

    /**
     * Builds an orthonormal frame: a is the strand axis, u is horizontal and perpendicular to it,
     * and v = a × u completes the frame.
     */
    private static final class Family {
        // Primary axis, horizontal perpendicular and vertical perpendicular.
        private final double ax;
        private final double ay;
        private final double az;
        private final double ux;
        private final double uy;
        private final double uz;
        private final double vx;
        private final double vy;
        private final double vz;
        private final ImprovedNoise noiseA;
        private final ImprovedNoise noiseB;
        private final ImprovedNoise warpNoise;

        private Family(double bearing, double elevation, long seed) {
            double horizontal = Math.cos(elevation);
            ax = horizontal * Math.cos(bearing);
            ay = Math.sin(elevation);
            az = horizontal * Math.sin(bearing);
            ux = -Math.sin(bearing);
            uy = 0.0;
            uz = Math.cos(bearing);
            vx = ay * uz;
            vy = az * ux - ax * uz;
            vz = -ay * ux;

            // The three generators are drawn in this order from one source, so swapping them
            // changes the shape.
            RandomSource random = RandomSource.m_216335_(seed);
            noiseA = new ImprovedNoise(random);
            noiseB = new ImprovedNoise(random);
            warpNoise = new ImprovedNoise(random);
        }

        private double sample(double x, double y, double z) {
            double axial = x * ax + y * ay + z * az;
            double u = x * ux + y * uy + z * uz;
            double v = x * vx + y * vy + z * vz;

            // The axial frequencies are far below 1/92, so noise varies slowly along the axis. The
            // drift shifts u along the strand, which makes strands wander sideways.
            double drift = warpNoise.m_164308_(axial * 0.0032, 0.0, 0.0) * 32.0;
            double frequency = 1.0 / 92.0;
            double a = noiseA.m_164308_((u + drift) * frequency, axial * 0.0009,
                    v * frequency);
            double b = noiseB.m_164308_((u - drift * 0.6) * frequency + 91.7,
                    axial * 0.0011, v * frequency - 47.2);
            // The result is positive only where both squares fall below their offsets, meaning |a|
            // < 0.134 and |b| < 0.148. Where the two near-zero sheets cross, they leave a tube
            // along the axis.
            double a2 = a * a - 0.018;
            double b2 = b * b - 0.022;
            return -smoothMax(a2, b2, 0.055);
        }
    }

    /**
     * Polynomial smooth maximum. When |a - b| ≥ k, h clamps to 0 or 1 and the plain max is
     * returned. For example, a = 0.1, b = 0, k = 0.055 gives h = 1 and a result of 0.1. At a = b
     * the result is a + k/4.
     */
    private static double smoothMax(double a, double b, double k) {
        double h = clamp(0.5 + 0.5 * (a - b) / k, 0.0, 1.0);
        return a * h + b * (1.0 - h) + k * h * (1.0 - h);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double smoothstep(double a, double b, double value) {
        double t = clamp((value - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Mixes the bits of one weighted sum of the inputs with xor-shifts and a multiply.
     */
    private static long seedOf(double x, double y, double z, double s) {
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1 + s * 5.9);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        return h ^ (h >>> 33);
    }
}
