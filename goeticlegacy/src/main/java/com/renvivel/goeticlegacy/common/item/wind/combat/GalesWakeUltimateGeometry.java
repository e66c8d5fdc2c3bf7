/*
 * Derives a slanted segment from an eye and look direction, centred 6 blocks ahead. Its ends lie
 * 3.35 to either side along the horizontal right vector and 1.8 along the perpendicular guard
 * vector, in opposite senses, so it runs diagonally across the view. Callers can get its padded
 * bounds, the closest point on it, and whether it meets a padded box.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record GalesWakeUltimateGeometry(Vec3 a, Vec3 b) {
    public static GalesWakeUltimateGeometry from(Vec3 eye, Vec3 look) {
        Vec3 view = look.m_82541_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 right = view.m_82537_(up);
        // Looking straight up or down leaves no horizontal right vector
        if (right.m_82556_() < 0.01) right = new Vec3(1.0, 0.0, 0.0);
        right = right.m_82541_();
        Vec3 guard = right.m_82537_(view).m_82541_();
        Vec3 middle = eye.m_82549_(view.m_82490_(6.0));
        return new GalesWakeUltimateGeometry(
            middle.m_82546_(right.m_82490_(3.35)).m_82546_(guard.m_82490_(1.8)),
            middle.m_82549_(right.m_82490_(3.35)).m_82549_(guard.m_82490_(1.8)));
    }

    public AABB bounds(double radius) {
        return new AABB(a, b).m_82400_(radius);
    }

    public Vec3 closest(Vec3 point) {
        Vec3 segment = b.m_82546_(a);
        // Projects the point onto the segment and clamps the result to the ends, so points past
        // either end map to a or b.
        double amount = Math.max(0.0, Math.min(1.0, point.m_82546_(a).m_82526_(segment) / segment.m_82556_()));
        return a.m_82549_(segment.m_82490_(amount));
    }

    public boolean intersects(AABB bounds, double radius) {
        return bounds.m_82400_(radius).m_82390_(a) || bounds.m_82400_(radius).m_82371_(a, b).isPresent();
    }
}
