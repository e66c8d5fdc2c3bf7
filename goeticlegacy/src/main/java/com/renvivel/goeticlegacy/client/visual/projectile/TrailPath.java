/*
 * Keeps up to 64 past points, newest first, and builds from a head position a polyline limited to
 * a given length. The static side method picks a side vector for a path direction. It keeps the
 * result consistent with the previous vector and falls back through several axes when the
 * direction is degenerate.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class TrailPath {
    private final List<Vec3> points = new ArrayList<>();

    public void add(Vec3 point) {
        // A point too close to the newest one is ignored, and a jump past 256 restarts the
        // history.
        if (!points.isEmpty() && points.get(0).m_82557_(point) < 1.0e-4) return;
        if (!points.isEmpty() && points.get(0).m_82557_(point) > 256.0) points.clear();
        points.add(0, point);
        if (points.size() > 64) points.remove(points.size() - 1);
    }

    /**
     * Always returns at least the head. It walks the history newest first, and the segment that
     * exhausts the length is cut at the fraction remaining / distance. Example: a length of 3 with
     * two segments of 2 gives the head, the first point, and the midpoint of the second segment.
     */
    public List<Vec3> sample(Vec3 head, double length) {
        var result = new ArrayList<Vec3>();
        result.add(head);
        double remaining = Math.max(0.0, length);
        for (var point : points) {
            var last = result.get(result.size() - 1);
            double distance = last.m_82554_(point);
            // Near-zero segments are skipped before the budget check, so they never end the walk.
            if (distance < 1.0e-4) continue;
            if (remaining <= 0.0) break;
            if (distance >= remaining) {
                result.add(last.m_165921_(point, remaining / distance));
                break;
            }
            result.add(point);
            remaining -= distance;
        }
        return result;
    }

    public static Vec3 side(Vec3 tangent, Vec3 look, Vec3 up, Vec3 previous) {
        // A degenerate tangent keeps the previous side, or returns the X axis when there is none.
        if (tangent.m_82556_() < 1.0e-8)
            return previous != null ? previous : new Vec3(1.0D, 0.0D, 0.0D);
        var direction = tangent.m_82541_();
        var side = direction.m_82537_(look);
        // When the first candidate is nearly degenerate, previous is adjusted against the
        // direction so the side does not jump.
        if (side.m_82556_() < 0.0025D && previous != null) {
            side = previous.m_82546_(direction.m_82490_(previous.m_82526_(direction)));
            if (side.m_82556_() < 1.0e-8) return previous;
        }
        // Further fallbacks try up, then the X axis, then the Z axis.
        if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(up);
        if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
        if (side.m_82556_() < 1.0e-8)
            return previous != null ? previous : new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        // The sign is flipped when the result opposes previous, so consecutive sides do not flip.
        if (previous != null && previous.m_82526_(side) < 0.0) side = side.m_82490_(-1.0D);
        return side;
    }
}
