package com.renvivel.goeticlegacy.common.entity.meteor;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure spatial decisions for the no-gravity Meteor projectile. */
public final class MeteorGeometry {
    /** Smallest turn applied by a single steering step. */
    private static final double MIN_TURN_RADIANS = Math.toRadians(1.0);

    private MeteorGeometry() {
    }

    /** Point where the motion ray enters the box; the start if already inside, otherwise the box point nearest to it. */
    public static Vec3 contact(AABB bounds, Vec3 start, Vec3 velocity) {
        // A start point inside the box is the contact point itself.
        if (bounds.m_82390_(start)) {
            return start;
        }
        // Tests only one tick of travel. If that segment misses the box, the nearest box point is
        // used.
        return bounds.m_82371_(start, start.m_82549_(velocity)).orElseGet(() -> closest(bounds, start));
    }

    public static Vec3 closest(AABB box, Vec3 point) {
        // Clamps each axis, so a point inside the box comes back unchanged.
        return new Vec3(Math.max(box.f_82288_, Math.min(box.f_82291_, point.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, point.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, point.f_82481_)));
    }

    /** Lower scores are better; targets out of range or outside the cone score infinity. */
    public static double targetScore(Vec3 origin, Vec3 forward, Vec3 target, double range, double minAlignment) {
        // Example: alignment 0.95, distance 10, range 20 gives 0.05 * 4 + 0.5 * 0.1 = 0.25. The
        // distance term never exceeds 0.1, so it only settles near ties.
        Vec3 offset = target.m_82546_(origin);
        double distance = offset.m_82553_();
        if (distance < 1.0E-6 || distance > range) {
            return Double.POSITIVE_INFINITY;
        }
        double alignment = forward.m_82526_(offset.m_82490_(1.0 / distance));
        if (alignment < minAlignment) {
            return Double.POSITIVE_INFINITY;
        }
        // Cone deviation weighs most, distance adds a small bias.
        return (1.0 - alignment) * 4.0 + distance / range * 0.1;
    }

    /** Rotates the velocity towards the given direction by at most maxRadians, keeping its speed. */
    public static Vec3 steer(Vec3 velocity, Vec3 toward, double maxRadians) {
        double speed = velocity.m_82553_();
        if (speed < 1.0E-6 || toward.m_82556_() < 1.0E-8 || !Double.isFinite(maxRadians)) {
            return velocity;
        }
        Vec3 current = velocity.m_82490_(1.0 / speed);
        Vec3 desired = toward.m_82541_();
        // Rounding can push the dot product past ±1, and acos would then return NaN.
        double dot = Math.max(-1.0, Math.min(1.0, current.m_82526_(desired)));
        double angle = Math.acos(dot);
        if (angle < 1.0E-8) {
            return velocity;
        }
        // Never turns past the target. A 20 degree gap with a 5 degree cap turns 5 degrees, and a
        // 3 degree gap turns 3.
        double turn = Math.min(angle, Math.max(MIN_TURN_RADIANS, maxRadians));
        Vec3 axis = current.m_82537_(desired);
        // For exactly opposite directions the cross product vanishes, so any perpendicular axis is
        // used.
        if (axis.m_82556_() < 1.0E-10) {
            axis = Math.abs(current.f_82480_) < 0.9
                    ? current.m_82537_(new Vec3(0.0, 1.0, 0.0))
                    : current.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        Vec3 unitAxis = axis.m_82541_();
        // Rodrigues rotation of current about unitAxis by the turn angle.
        Vec3 direction = current.m_82490_(Math.cos(turn))
                .m_82549_(unitAxis.m_82537_(current).m_82490_(Math.sin(turn)))
                .m_82549_(unitAxis.m_82490_(unitAxis.m_82526_(current) * (1.0 - Math.cos(turn))));
        // Renormalised to remove rounding drift before the original speed is restored.
        return direction.m_82541_().m_82490_(speed);
    }
}
