/*
 * Holds one rift's placement, size, age and fade, and its constructor rejects nonfinite vectors,
 * out-of-range opening or opacity, and a basis that fails its unit and handedness checks. from()
 * derives the basis and length from a segment and a camera hint, the opening and opacity from age,
 * and the seed from the id. Then it goes through the same constructor.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Immutable shared rift geometry. The right-handed orthonormal basis maps
 * local coordinates to world space.
 */
public record RiftFrame(
    UUID id, Vec3 center, Vec3 axisU, Vec3 axisV, Vec3 axisN,
    double halfLength, double ageSeconds, double lifeSeconds,
    float opening, float opacity, long seed) {

    public RiftFrame(final UUID id, final Vec3 center,
                     final Vec3 axisU, final Vec3 axisV, final Vec3 axisN,
                     final double halfLength,
                     final double ageSeconds, final double lifeSeconds,
                     final float opening, final float opacity, final long seed) {
        this.id = Objects.requireNonNull(id);
        // Every vector is checked component by component. A null in any slot throws the same
        // exception.
        for (final Vec3 v : new Vec3[] { center, axisU, axisV, axisN }) {
            if (v == null || !Double.isFinite(v.f_82479_) || !Double.isFinite(v.f_82480_) || !Double.isFinite(v.f_82481_))
                throw new IllegalArgumentException("Non-finite rift frame");
        }
        // ageSeconds may be negative, but lifeSeconds must be positive.
        if (halfLength <= 0.0 || !Double.isFinite(halfLength) ||
            !Double.isFinite(ageSeconds) || lifeSeconds <= 0.0 || !Double.isFinite(lifeSeconds) ||
            !Float.isFinite(opening) || opening < 0.0F || opening > 1.0F ||
            !Float.isFinite(opacity) || opacity < 0.0F || opacity > 1.0F)
            throw new IllegalArgumentException("Invalid rift dimensions or lifetime");
        if (Math.abs(axisU.m_82556_() - 1.0) > 1.0e-6 ||
            Math.abs(axisV.m_82556_() - 1.0) > 1.0e-6 ||
            Math.abs(axisN.m_82556_() - 1.0) > 1.0e-6 ||
            axisU.m_82537_(axisV).m_82557_(axisN) > 1.0e-10)
            throw new IllegalArgumentException("Rift basis must be right-handed and orthonormal");
        this.center = center; this.axisU = axisU; this.axisV = axisV; this.axisN = axisN;
        this.halfLength = halfLength; this.ageSeconds = ageSeconds; this.lifeSeconds = lifeSeconds;
        this.opening = opening; this.opacity = opacity; this.seed = seed;
    }

    /** Build a straight rift from a world segment and a deterministic camera hint. */
    public static RiftFrame from(final UUID id, final Vec3 start, final Vec3 end,
                                 final Vec3 cameraHint, final double age, final double life) {
        final Vec3 delta = end.m_82546_(start);
        // If start equals end, the rift has no direction, so it is rejected.
        if (delta.m_82556_() < 1.0e-12) throw new IllegalArgumentException("Empty rift line");
        final Vec3 u = delta.m_82541_();
        Vec3 n = cameraHint.m_82546_(u.m_82490_(cameraHint.m_82526_(u)));
        // When the hint gives a near-zero n, a fixed fallback vector is chosen by u.f_82480_ and
        // put through the same step.
        if (n.m_82556_() < 1.0e-12) {
            final Vec3 fallback = Math.abs(u.f_82480_) < 0.9
                ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
            n = fallback.m_82546_(u.m_82490_(fallback.m_82526_(u)));
        }
        n = n.m_82541_();
        return new RiftFrame(id, start.m_82549_(end).m_82490_(0.5), u,
            n.m_82537_(u).m_82541_(), n, delta.m_82553_() * 0.5, age, life,
            smooth(age / 0.35), age < 0.0 ? 0.0F : smooth((life - age) / 0.5),
            id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 23));
    }

    /**
     * This is a smoothstep on the clamped input: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with flat
     * ends.
     */
    private static float smooth(final double x) {
        final double t = Math.max(0.0, Math.min(1.0, x));
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    public Vec3 directionToWorld(final Vec3 d) {
        return axisU.m_82490_(d.f_82479_).m_82549_(axisV.m_82490_(d.f_82480_))
            .m_82549_(axisN.m_82490_(d.f_82481_));
    }

    public Vec3 toWorld(final Vec3 local) {
        return center.m_82549_(directionToWorld(local));
    }

    public Vec3 toLocal(final Vec3 world) {
        final Vec3 d = world.m_82546_(center);
        return new Vec3(d.m_82526_(axisU), d.m_82526_(axisV), d.m_82526_(axisN));
    }

    /**
     * A rift made by from() at age 0 has an opening of 0, so it is not visible until its age is
     * positive.
     */
    public boolean visible() {
        return opening > 0.0F && opacity > 0.0F && ageSeconds < lifeSeconds;
    }
}
