/*
 * Builds a web of noise-shaped beams inside a vertical cylinder of radius extent around a centre,
 * seeded only from the centre and extent, so the same inputs always rebuild the same web. The
 * constructor sets up two beam families with different headings and tilts. sample takes the larger
 * of the two family values, thins it toward the rim, and cuts clear columns around a fixed
 * horizontal grid of points. Each Family projects the offset onto its own orthogonal frame and
 * intersects two warped noise sheets, which gives each beam its shape.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import java.util.Random;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

public final class DirectionalWebField implements FieldNode {
    private final double cx, cy, cz, extent;
    private final Family first, second;

    public DirectionalWebField(double cx, double cy, double cz, double extent) {
        this.cx = cx; this.cy = cy; this.cz = cz; this.extent = extent;
        long seed = seedOf(cx, cy, cz, extent);
        Random rng = new Random(seed);
        double a0 = rng.nextDouble() * Math.PI * 2;
        first = new Family(a0, -0.18 + rng.nextDouble() * 0.36, rng.nextLong());
        // The second heading is 0.85 to 1.5 radians past the first, so the two families never run
        // parallel; tilts stay within ±0.18 and ±0.24 radians.
        second = new Family(a0 + 0.85 + rng.nextDouble() * 0.65, -0.24 + rng.nextDouble() * 0.48, rng.nextLong());
    }

    @Override public double sample(double x, double y, double z) {
        if (y < 40 || y > 600) return -1.0;
        double dx = x-cx, dy = y-cy, dz = z-cz;
        double horizontal = Math.hypot(dx, dz);
        if (horizontal > extent) return -1.0;
        // The second family is lowered by 0.006, so where the two families are nearly equal the
        // first one wins.
        double field = Math.max(first.sample(dx, dy, dz), second.sample(dx, dy, dz) - 0.006);
        // Density thins toward the outer edge of the web.
        field -= smoothstep(extent * 0.74, extent, horizontal) * 0.055;
        double sector = 2048;
        // Snaps to the nearest multiple of 2048 on each axis; for example, x = 3000 gives
        // 3000/2048 ≈ 1.46, which rounds to 1, so poleX = 2048.
        double poleX = Math.rint(x / sector) * sector, poleZ = Math.rint(z / sector) * sector;
        double poleDistance = Math.hypot(x - poleX, z - poleZ);
        // Lower y already returned -1 above, so this band only applies between y 40 and 160:
        // within 300 of a pole the result is air, and from 300 to 370 the field is eased down by
        // up to 0.07.
        if (y >= 32 && y <= 160) {
            if (poleDistance <= 300) return -1.0;
            if (poleDistance < 370) field -= (1.0 - smoothstep(300, 370, poleDistance)) * 0.07;
        }
        return field;
    }
    @Override public double maxGradient() { return 0.35; }

    private static final class Family {
        private final double ax, ay, az, ux, uy, uz, vx, vy, vz;
        private final ImprovedNoise a, b, warp;
        private Family(double angle, double elevation, long seed) {
            double cosElevation = Math.cos(elevation);
            ax = Math.cos(angle) * cosElevation; ay = Math.sin(elevation); az = Math.sin(angle) * cosElevation;
            ux = -Math.sin(angle); uy = 0; uz = Math.cos(angle);
            // v is a × u, which completes a right-handed frame with u, where u is horizontal and
            // perpendicular to the heading.
            vx = ay*uz; vy = az*ux - ax*uz; vz = -ay*ux;
            RandomSource random = RandomSource.m_216335_(seed);
            a = new ImprovedNoise(random); b = new ImprovedNoise(random); warp = new ImprovedNoise(random);
        }
        private double sample(double x, double y, double z) {
            double along = x*ax + y*ay + z*az;
            double across = x*ux + y*uy + z*uz;
            double cross = x*vx + y*vy + z*vz;
            // The bend varies only along the heading and is scaled by 32; it shifts beam A one way
            // and beam B the other way at 60% strength, so the beams wander as they run.
            double bend = warp.m_164308_(along*0.0032, 0, 0) * 32.0;
            double f = 1.0 / 92.0;
            double beamA = a.m_164308_((across + bend) * f, along * 0.0009, cross * f);
            double beamB = b.m_164308_((across - bend*0.6) * f + 91.7, along * 0.0011, cross * f - 47.2);
            // Squaring makes each value smallest where the noise crosses zero, and the threshold
            // turns that into a thin negative sheet; negating the smooth max is positive only
            // where both sheets overlap, and that overlap forms a beam.
            beamA = beamA*beamA - 0.018; beamB = beamB*beamB - 0.022;
            return -smoothMax(beamA, beamB, 0.055);
        }
    }

    private static double smoothMax(double a, double b, double k) {
        // When a and b differ by at least k, h is 0 or 1 and the larger value is returned exactly;
        // when a = b, h = 0.5 and the result is a + k/4.
        double h = clamp(0.5 + 0.5*(a-b)/k, 0, 1);
        return a*h + b*(1-h) + k*h*(1-h);
    }
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    private static double smoothstep(double a, double b, double v) {
        double t = clamp((v-a)/(b-a), 0, 1); return t*t*(3-2*t);
    }
    private static long seedOf(double x, double y, double z, double s) {
        // Positions whose weighted sums are equal get equal seeds; the shift, multiply and shift
        // then spread those bits across the long.
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1 + s * 5.9);
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; return h ^ h >>> 33;
    }
}
