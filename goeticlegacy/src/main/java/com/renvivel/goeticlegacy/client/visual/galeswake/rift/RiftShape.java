/*
 * Builds the rift's cross-section profile from a frame's half length, opening and seed, and
 * samples an elliptical outer surface with unit normals from that profile. `buildProfile` makes 65
 * samples along the length; `sampleEnvelope` needs that count, since it takes the sample spacing
 * from samples 0 and 64.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

public final class RiftShape {
    private RiftShape() {}

    public static RiftProfile buildProfile(RiftFrame frame) {
        double length = frame.halfLength();
        if (!Double.isFinite(length) || length <= 0) throw new IllegalArgumentException("Invalid half length");
        double opening = Math.max(0, Math.min(1, frame.opening())); // Exact zero is a sealed arc.
        // Openings at or below 0.0001 snap to zero.
        if (opening <= 0.0001) opening = 0;
        // Two independent phases from the seed, used for the centre wobble and the width ripple.
        double phase0 = phase(frame.seed()), phase1 = phase(frame.seed() ^ 0x9E3779B97F4A7C15L);
        ArrayList<RiftProfile.Sample> samples = new ArrayList<>(65);
        for (int i = 0; i < 65; i++) {
            // x runs from −1 to 1 in steps of 1/32; q is 0 at both ends and 1 in the middle, so
            // every size tapers to nothing at the tips.
            double x = 2.0 * i / 64.0 - 1.0;
            double q = Math.sqrt(Math.max(0, 1 - x * x));
            // Width ripples by ±10% along three half-waves.
            double width = 0.55 * opening * q * (1 + 0.10 * Math.sin(Math.PI * 3 * x + phase1));
            // Arguments are the position u, the centre wobble (not scaled by opening), the half
            // width, the outer half width 0.12·opening·q wider, and the half depth. Example at x =
            // 0 and opening 1: width lies in [0.495, 0.605], outer width is 0.12 more, depth is
            // 0.24.
            samples.add(new RiftProfile.Sample(x * length,
                    0.07 * q * Math.sin(Math.PI * 2 * x + phase0),
                    width,
                    width + 0.12 * opening * q,
                    0.24 * opening * q));
        }
        return new RiftProfile(samples);
    }

    /**
     * Each call rebuilds the full 65-sample profile.
     */
    public static double apertureHalfWidth(RiftFrame frame, double u) {
        return buildProfile(frame).sample(u).halfWidth();
    }

    public static double apertureCenterV(RiftFrame frame, double u) {
        return buildProfile(frame).sample(u).centerV();
    }

    /** Outer visual surface; theta 0 is +V with and without aperture. */
    public static RiftSurface sampleEnvelope(RiftFrame frame, RiftProfile profile,
                                             double longitudinal01, double angleRadians) {
        if (!Double.isFinite(longitudinal01) || !Double.isFinite(angleRadians)) {
            throw new IllegalArgumentException("Nonfinite surface coordinate");
        }
        double t = Math.max(0, Math.min(1, longitudinal01));
        // Maps t in [0, 1] to u in [−halfLength, +halfLength].
        double u = (2 * t - 1) * frame.halfLength();
        if (t == 0 || t == 1) {
            // The cap collapses; use its exact tangent/normal.
            return new RiftSurface(new Vec3(u, 0, 0), new Vec3(t == 0 ? -1 : 1, 0, 0));
        }
        RiftProfile.Sample s = profile.sample(u);
        double c = Math.cos(angleRadians), sn = Math.sin(angleRadians);
        Vec3 position = new Vec3(u, s.centerV() + s.outerHalfWidth() * c, s.halfDepth() * sn);
        // When the section is too thin, the radial direction is used as the normal instead of a
        // cross product of near-zero vectors.
        if (s.outerHalfWidth() <= 1.0E-12 || s.halfDepth() <= 1.0E-12) {
            return new RiftSurface(position, new Vec3(0, c, sn));
        }
        // The slope of the containing segment gives d/du of centre, outer width and depth.
        int segment = profile.segment(u);
        Vec3 slopePu = slope(profile, segment);
        double u0 = profile.samples().get(0).u();
        double step = (profile.samples().get(64).u() - u0) / 64.0;
        double fractionalSample = (u - u0) / step;
        int nearestSample = (int) Math.round(fractionalSample);
        if (nearestSample > 0 && nearestSample < 64
                && Math.abs(fractionalSample - nearestSample) < 1.0E-9) {
            // At an interior node, average the neighbouring segment slopes so Pu is continuous.
            slopePu = slope(profile, nearestSample - 1).m_82549_(
                    slope(profile, nearestSample)).m_82490_(0.5);
        }
        // Pu is the derivative of the position along u and Ptheta its derivative around the
        // section; at theta 0, Ptheta × Pu points toward +V, matching the outward side.
        Vec3 pu = new Vec3(1, slopePu.f_82479_ + slopePu.f_82480_ * c,
                slopePu.f_82481_ * sn);
        Vec3 ptheta = new Vec3(0, -s.outerHalfWidth() * sn, s.halfDepth() * c);
        Vec3 normal = ptheta.m_82537_(pu);
        // Pre-scaling by the largest component avoids underflow for tiny
        // cross products without changing the direction.
        double scale = Math.max(Math.abs(normal.f_82479_),
                Math.max(Math.abs(normal.f_82480_), Math.abs(normal.f_82481_)));
        normal = normal.m_82490_(1 / scale);
        return new RiftSurface(position, normal.m_82490_(1 / normal.m_82553_()));
    }

    /**
     * Finite-difference slope between samples segment and segment + 1; the caller must keep
     * segment + 1 within the list.
     */
    private static Vec3 slope(RiftProfile profile, int segment) {
        RiftProfile.Sample lo = profile.samples().get(segment);
        RiftProfile.Sample hi = profile.samples().get(segment + 1);
        double scale = 1 / (hi.u() - lo.u());
        return new Vec3((hi.centerV() - lo.centerV()) * scale,
                (hi.outerHalfWidth() - lo.outerHalfWidth()) * scale,
                (hi.halfDepth() - lo.halfDepth()) * scale);
    }

    /**
     * Mixes the seed and keeps its top 53 bits as a fraction in [0, 1), then scales it to an angle
     * in [0, 2π).
     */
    private static double phase(long seed) {
        seed = (seed ^ (seed >>> 30)) * 0xBF58476D1CE4E5B9L;
        seed = (seed ^ (seed >>> 27)) * 0x94D049BB133111EBL;
        seed ^= seed >>> 31;
        return (seed >>> 11) * (1.0 / 9007199254740992.0) * Math.PI * 2.0;
    }
}
