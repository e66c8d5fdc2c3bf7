/*
 * Provides stateless planar geometry for a mounted charge. It builds headings from yaw, measures
 * the angle between headings, turns that angle into a speed that fades as the heading drifts off
 * line, and limits speed change and turn rate per call. It also produces waypoints for passing
 * beside a target, overshooting a box or sweeping an arc, and tests whether a tick's movement hit
 * a target box. forward and turnTowards build their vectors with a zero y component, so the
 * heading stays horizontal.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SageCavalryPassGeometry {
    private SageCavalryPassGeometry() {
    }

    /**
     * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * The cosine is clamped to [-1, 1] so that rounding can't push Math.acos to NaN. The result is
     * an unsigned angle from 0 to 180 degrees, and 0 when either input is below the 1e-8
     * threshold.
     */
    static double angle(Vec3 left, Vec3 right) {
        if (left.m_82556_() < 1.0E-8D || right.m_82556_() < 1.0E-8D) {
            return 0.0D;
        }
        return Math.toDegrees(Math.acos(Math.max(-1.0D,
                Math.min(1.0D, left.m_82541_().m_82526_(right.m_82541_())))));
    }

    /**
     * Gives full speed up to 15 degrees off line, then falls linearly to zero at 70 degrees; for
     * example, 42.5 degrees gives align 0.5 and half of walkSpeed.
     */
    static double alignedSpeed(double walkSpeed, double angle) {
        double align = (70.0D - Math.abs(angle)) / 55.0D;
        return Math.max(0.0D, walkSpeed) * Math.max(0.0D, Math.min(1.0D, align));
    }

    /**
     * Raising speed is capped at 0.10 per call and lowering it at 0.16; for example, current 0.5
     * with target 0 gives 0.34.
     */
    static double approachSpeed(double current, double target) {
        double rate = current < target ? 0.10D : 0.16D;
        return current + Math.max(-rate, Math.min(rate, target - current));
    }

    /**
     * Gives 14 degrees per call at standstill and narrows linearly to 7 at speed 0.78 or above;
     * speed 0.39 gives 10.5.
     */
    static double turnRate(double speed) {
        double gate = Math.max(0.0D, Math.min(1.0D, speed / 0.78D));
        return 14.0D + (gate * -7.0D);
    }

    /**
     * Picks the box corner on the side each heading component points to, and takes the travel
     * along heading needed to reach it, floored at zero. It then adds width so the point lies past
     * the box rather than on its edge.
     */
    static Vec3 exitPoint(Vec3 from, Vec3 heading, AABB box, double width) {
        double x = heading.f_82479_ >= 0.0D ? box.f_82291_ : box.f_82288_;
        double z = heading.f_82481_ >= 0.0D ? box.f_82293_ : box.f_82290_;
        double distance = Math.max(0.0D, new Vec3(x - from.f_82479_, 0.0D, z - from.f_82481_).m_82526_(heading));
        return from.m_82549_(heading.m_82490_(distance + width));
    }

    /**
     * Each step is 45 degrees of a circle of the given radius that starts tangent to forward, and
     * the sign of sweep picks the side. Step 2 lands radius ahead and radius to the side; step 4
     * lands 2 × radius to the side with no forward gain.
     */
    static Vec3 arcPoint(Vec3 origin, Vec3 forward, int sweep, double radius, int step) {
        double radians = Math.toRadians(45.0D * step);
        return origin.m_82549_(forward.m_82490_(radius * Math.sin(radians)))
                .m_82520_(-forward.f_82481_ * sweep * radius * (1.0D - Math.cos(radians)),
                        0.0D,
                        forward.f_82479_ * sweep * radius * (1.0D - Math.cos(radians)));
    }

    static Vec3 flatDirection(Vec3 from, Vec3 to) {
        Vec3 flat = to.m_82546_(from).m_82542_(1.0D, 0.0D, 1.0D);
        return flat.m_82556_() < 1.0E-8D ? Vec3.f_82478_ : flat.m_82541_();
    }

    /**
     * Shifts target perpendicular to the horizontal origin-to-target line, so a run aims past the
     * target instead of through its centre.
     */
    static Vec3 throughPoint(Vec3 origin, Vec3 target, double laterOffset) {
        Vec3 direction = flatDirection(origin, target);
        return target.m_82520_(-direction.f_82481_ * laterOffset, 0.0D, direction.f_82479_ * laterOffset);
    }

    /**
     * atan2 of the horizontal cross and dot products gives a signed turn, which is clamped to
     * ±maxDegrees and applied as a rotation. The rotation keeps the heading's horizontal length.
     */
    static Vec3 turnTowards(Vec3 heading, Vec3 desired, double maxDegrees) {
        if (heading.m_82556_() < 1.0E-8D) {
            return desired;
        }
        if (desired.m_82556_() < 1.0E-8D) {
            return heading;
        }
        double cross = heading.f_82479_ * desired.f_82481_ - heading.f_82481_ * desired.f_82479_;
        double radians = Math.atan2(cross, heading.m_82526_(desired));
        double limit = Math.toRadians(maxDegrees);
        radians = Math.max(-limit, Math.min(limit, radians));
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        return new Vec3(
                heading.f_82479_ * cosine - heading.f_82481_ * sine,
                0.0D,
                heading.f_82479_ * sine + heading.f_82481_ * cosine);
    }

    /**
     * Both points are raised by 1.25 and the box is widened by 1.1 horizontally and 0.75
     * vertically. Testing the segment as well as its ends registers a hit even when one tick jumps
     * clean across the box.
     */
    static boolean touches(Vec3 previous, Vec3 current, AABB target) {
        Vec3 start = previous.m_82520_(0.0D, 1.25D, 0.0D);
        Vec3 end = current.m_82520_(0.0D, 1.25D, 0.0D);
        AABB expanded = target.m_82377_(1.1D, 0.75D, 1.1D);
        return expanded.m_82390_(start) || expanded.m_82390_(end)
                || expanded.m_82371_(start, end).isPresent();
    }
}
