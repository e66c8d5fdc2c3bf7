/*
 * Provides two static helpers that share no state. cells splits the unit square on the y = 0 plane
 * into up to three polygons around seeded random sites, and displacement maps tick timestamps and
 * a facet index to a scalar offset.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

final class AxisRiftPlateShape {
    private AxisRiftPlateShape() {}

    static List<List<Vec3>> cells(long seed) {
        Random random = new Random(seed);
        List<Vec3> sites = new ArrayList<>();
        // Sites fall in [0.12, 0.88) on x and z, so a draw of 0.5 places a coordinate at 0.5. The
        // same seed always yields the same sites and cells.
        for (int i = 0; i < 3; i++) sites.add(new Vec3(0.12 + random.nextDouble() * 0.76, 0, 0.12 + random.nextDouble() * 0.76));
        List<List<Vec3>> result = new ArrayList<>();
        for (Vec3 site : sites) {
            List<Vec3> polygon = List.of(new Vec3(0,0,0), new Vec3(1,0,0), new Vec3(1,0,1), new Vec3(0,0,1));
            for (Vec3 other : sites) {
                if (site == other) continue;
                Vec3 normal = other.m_82546_(site);
                double edge = (other.m_82556_() - site.m_82556_()) * 0.5;
                List<Vec3> clipped = new ArrayList<>();
                if (polygon.isEmpty()) break;
                // One Sutherland–Hodgman pass: vertices whose signed value is at most zero are
                // kept, and where an edge changes side a point is inserted at fraction pd / (pd -
                // cd) along it, so pd = 0.2 and cd = -0.6 give 0.25.
                Vec3 previous = polygon.get(polygon.size() - 1); double pd = previous.m_82526_(normal) - edge;
                for (Vec3 current : polygon) {
                    double cd = current.m_82526_(normal) - edge;
                    if (pd <= 0 != cd <= 0) clipped.add(previous.m_165921_(current, pd / (pd - cd)));
                    if (cd <= 0) clipped.add(current);
                    previous = current; pd = cd;
                }
                polygon = clipped;
            }
            // A polygon cut down to fewer than three vertices, or emptied entirely, is left out of
            // the result.
            if (polygon.size() >= 3) result.add(List.copyOf(polygon));
        }
        return List.copyOf(result);
    }

    static double displacement(long born, long open, double now, long eventTick, double close, int facet) {
        double emergence = smooth((now - born) / 3.0);
        double green = pulse(now - born), purple = pulse(now - open);
        double purpleFade = open < 0 ? 0 : Math.max(0, Math.min(1, (now - open) / 3.0));
        // This is zero before eventTick, then a sin^4 wave of period 20 with its negative
        // half-waves cut off, shifted by 0.7 radians per facet.
        double afterShock = now < eventTick ? 0 : 0.025 * Math.pow(Math.max(0, Math.sin((now - eventTick) * Math.PI / 10 - facet * 0.7)), 4);
        return emergence * (0.04 + 0.015 * Math.floorMod(facet, 3) + 0.20 * green + 0.25 * purple * purpleFade + afterShock) * Math.max(0, Math.min(1, close));
    }

    private static double pulse(double age) { return age < 0 ? 0 : Math.max(0, 1 - age / 10.0); }
    private static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
}
