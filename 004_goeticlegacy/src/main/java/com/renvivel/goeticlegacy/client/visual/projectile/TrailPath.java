package com.renvivel.goeticlegacy.client.visual.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Client-side samples of a projectile's recent path, newest first. */
public final class TrailPath {
    private final List<Vec3> points = new ArrayList<>();

    public void add(Vec3 point) {
        // Ignores a point that barely moved from the newest one.
        if (!points.isEmpty() && points.get(0).m_82557_(point) < 0.0001) return;
        // A large jump drops the old history so the trail does not bridge the gap.
        if (!points.isEmpty() && points.get(0).m_82557_(point) > 256) points.clear();
        points.add(0, point);
        // Keeps at most 64 points and discards the oldest.
        if (points.size() > 64) points.remove(points.size() - 1);
    }

    /**
     * Returns the current projectile position followed by historical trail
     * points, cut off once the accumulated path reaches the given length.
     */
    public List<Vec3> sample(Vec3 head, double length) {
        List<Vec3> result = new ArrayList<>();
        result.add(head);
        // A negative length counts as zero, which returns only the head.
        double remaining = Math.max(0.0, length);
        for (Vec3 point : points) {
            Vec3 last = result.get(result.size() - 1);
            double distance = last.m_82554_(point);
            // Coincident points are skipped before the length check.
            if (distance < 0.0001) continue;
            if (remaining <= 0.0) break;
            if (distance >= remaining) {
                // The last segment is cut short so the path length matches. For example, 0.5
                // remaining over a distance of 2 stops a quarter of the way.
                result.add(last.m_165921_(point, remaining / distance));
                break;
            }
            result.add(point);
            remaining -= distance;
        }
        return result;
    }

    /** Unit vector perpendicular to the tangent, kept on the same side as the previous one. */
    public static Vec3 side(Vec3 tangent, Vec3 look, Vec3 up, Vec3 previous) {
        Vec3 direction = tangent.m_82556_() < 1.0E-10 ? new Vec3(0, 0, 1) : tangent.m_82541_();
        Vec3 side = direction.m_82537_(look);
        if (side.m_82556_() < 0.0025 && previous != null) {
            // When the tangent nearly lines up with look, the previous side is projected onto the
            // plane perpendicular to the tangent to keep continuity.
            side = previous.m_82546_(direction.m_82490_(previous.m_82526_(direction)));
        }
        // Fallback axes for when every earlier candidate is degenerate.
        if (side.m_82556_() < 1.0E-8) side = direction.m_82537_(up);
        if (side.m_82556_() < 1.0E-8) side = direction.m_82537_(new Vec3(1, 0, 0));
        if (side.m_82556_() < 1.0E-8) side = direction.m_82537_(new Vec3(0, 0, 1));
        side = side.m_82541_();
        // Flips the result to the previous side's hemisphere so the ribbon does not twist.
        return previous != null && previous.m_82526_(side) < 0 ? side.m_82490_(-1) : side;
    }
}
