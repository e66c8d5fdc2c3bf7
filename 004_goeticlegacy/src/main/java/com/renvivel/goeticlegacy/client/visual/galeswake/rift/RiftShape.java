/*
 * Generates a rift's 65-sample contour from a frame and evaluates points and normals on its
 * envelope, using only static functions with no shared state. buildProfile turns the seed into two
 * phases, shapes each quantity by a half-ellipse that is zero at both ends, and scales it by the
 * opening. sampleEnvelope takes a profile the caller already built.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

/** Pure contour synthesis for rift frames. */
public final class RiftShape {
    private RiftShape() {
    }

    public static RiftProfile buildProfile(final RiftFrame frame) {
        final double length = frame.halfLength();
        if (!Double.isFinite(length) || length <= 0.0)
            throw new IllegalArgumentException("Invalid half length");
        // The opening is clamped to 0..1, and anything at or below 1e-4 counts as fully closed, so
        // every width and depth becomes exactly zero.
        final double opening = Math.max(0.0F, Math.min(1.0F, frame.opening()));
        final double opened = opening <= 1.0e-4 ? 0.0 : opening;
        final double phase0 = phase(frame.seed());
        // XOR with a fixed constant gives a second, different phase from the same seed for the
        // width wobble.
        final double phase1 = phase(frame.seed() ^ 0x9E3779B97F4A7C15L);
        final ArrayList<RiftProfile.Sample> samples = new ArrayList<>(RiftProfile.SAMPLE_COUNT);
        for (int i = 0; i < RiftProfile.SAMPLE_COUNT; i++) {
            // x steps by 1/32 from -1 to 1 (i=0 gives -1, i=32 gives 0, i=64 gives 1), so u spans
            // ±halfLength evenly, as RiftProfile's spacing check requires.
            final double x = 2.0 * i / 64.0 - 1.0;
            final double q = Math.sqrt(Math.max(0.0, 1.0 - x * x));
            // At x=0 with opened=1, width is 0.55 times (1 plus 0.10 sin(phase1)), so it lies
            // between 0.495 and 0.605. It is never negative.
            final double width = opened * 0.55 * q *
                (1.0 + 0.10 * Math.sin(Math.PI * 3.0 * x + phase1));
            // The outer half-width is the inner one plus a non-negative margin, which keeps
            // Sample's outer >= inner rule.
            samples.add(new RiftProfile.Sample(x * length,
                0.07 * q * Math.sin(2.0 * Math.PI * x + phase0), width, width + opened * 0.12 * q,
                opened * 0.24 * q));
        }
        return new RiftProfile(samples);
    }

    /**
     * Each call rebuilds all 65 samples before interpolating at u.
     */
    public static double apertureHalfWidth(final RiftFrame frame, final double u) {
        return buildProfile(frame).sample(u).halfWidth();
    }

    public static double apertureCenterV(final RiftFrame frame, final double u) {
        return buildProfile(frame).sample(u).centerV();
    }

    /**
     * Evaluates the rift envelope in local space: the endpoints give a point on
     * the u axis with an axial normal, interior points lie on the elliptical
     * outer envelope with an outward normal.
     */
    public static RiftSurface sampleEnvelope(final RiftFrame frame, final RiftProfile profile,
                                             final double longitudinal01, final double angleRadians) {
        if (!Double.isFinite(longitudinal01) || !Double.isFinite(angleRadians))
            throw new IllegalArgumentException("Nonfinite surface coordinate");
        final double t = Math.max(0.0, Math.min(1.0, longitudinal01));
        final double u = (2.0 * t - 1.0) * frame.halfLength();
        // At the two ends the envelope pinches to a point on the u axis, so the normal points
        // along the axis instead.
        if (t == 0.0 || t == 1.0)
            return new RiftSurface(new Vec3(u, 0.0, 0.0),
                new Vec3(t == 0.0 ? -1.0 : 1.0, 0.0, 0.0));

        final RiftProfile.Sample s = profile.sample(u);
        final double c = Math.cos(angleRadians), safeSin = Math.sin(angleRadians);
        final Vec3 position = new Vec3(u, s.centerV() + s.outerHalfWidth() * c,
            s.halfDepth() * safeSin);
        // Where the cross-section has collapsed, the normal is just the angle direction (0, cos,
        // sin), which has unit length.
        if (s.outerHalfWidth() <= 1.0e-12 || s.halfDepth() <= 1.0e-12)
            return new RiftSurface(position, new Vec3(0.0, c, safeSin));

        // At an interior sample point, the slopes of the two neighbouring segments are averaged so
        // the normal does not jump between segments.
        final int index = profile.segment(u);
        Vec3 slope = slope(profile, index);
        if (index > 0 && Math.abs(u - profile.samples().get(index).u()) < 1.0e-9)
            slope = slope.m_82549_(slope(profile, index - 1)).m_82490_(0.5);
        // pu and pTheta are the derivatives of position with respect to u and to the angle, from
        // the ellipse formula above.
        final Vec3 pu = new Vec3(1.0, slope.f_82479_ + slope.f_82480_ * c,
            slope.f_82481_ * safeSin);
        final Vec3 pTheta = new Vec3(0.0, -s.outerHalfWidth() * safeSin,
            s.halfDepth() * c);
        final Vec3 crossProduct = pTheta.m_82537_(pu);
        return new RiftSurface(position, crossProduct.m_82490_(1.0 / crossProduct.m_82553_()));
    }

    /**
     * Per-unit-u change of centerV, outerHalfWidth and halfDepth between samples index and
     * index+1. Index must be at most 63.
     */
    private static Vec3 slope(final RiftProfile profile, final int index) {
        final RiftProfile.Sample a = profile.samples().get(index), b = profile.samples().get(index + 1);
        final double inv = 1.0 / (b.u() - a.u());
        return new Vec3((b.centerV() - a.centerV()) * inv,
            (b.outerHalfWidth() - a.outerHalfWidth()) * inv,
            (b.halfDepth() - a.halfDepth()) * inv);
    }

    /**
     * Mixes the seed bits with shifts and fixed multipliers, keeps 53 bits as a fraction in [0,
     * 1), and scales it to an angle in [0, 2π).
     */
    private static double phase(final long seed) {
        long z = seed;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (z >>> 11) * 0x1.0p-53 * Math.PI * 2.0;
    }
}
