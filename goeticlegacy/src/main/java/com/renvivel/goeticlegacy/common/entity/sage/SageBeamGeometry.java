/*
 * Finds where a beam of the given radius along a segment first touches a box. The segment's 0-to-1
 * parameter is cut where it crosses the box's face planes. Within each piece, every axis stays
 * inside, below or above its slab, so the squared distance to the box is a quadratic in the
 * parameter. The first piece where that quadratic reaches radius squared gives the entry
 * parameter, which is scaled by the segment length.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SageBeamGeometry {
    private SageBeamGeometry() {}

    /**
     * Distance along the segment at which a beam of the given radius first touches the box,
     * or infinity when it never does.
     */
    public static double entryDistance(Vec3 origin, Vec3 end, AABB box, double radius) {
        if (origin == null || end == null || box == null
                || !Double.isFinite(radius) || radius < 0
                || !Double.isFinite(origin.m_82556_()) || !Double.isFinite(end.m_82556_())) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = end.f_82479_ - origin.f_82479_;
        double dy = end.f_82480_ - origin.f_82480_;
        double dz = end.f_82481_ - origin.f_82481_;
        // Eight slots: the two ends plus at most two plane crossings per axis.
        double[] cuts = new double[8];
        int count = 0;
        cuts[count++] = 0.0;
        cuts[count++] = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double delta = axis == 0 ? dx : axis == 1 ? dy : dz;
            // An axis with no movement adds no cuts; its inside or outside status holds along the
            // whole segment.
            if (Math.abs(delta) <= 1.0e-12) continue;
            double start = axis == 0 ? origin.f_82479_ : axis == 1 ? origin.f_82480_ : origin.f_82481_;
            double min = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
            double max = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
            double first = (min - start) / delta;
            if (first > 0.0 && first < 1.0) cuts[count++] = first;
            double second = (max - start) / delta;
            if (second > 0.0 && second < 1.0) cuts[count++] = second;
        }
        Arrays.sort(cuts, 0, count);
        double length = end.m_82554_(origin);
        for (int i = 0; i < count - 1; i++) {
            double enter = cuts[i];
            double exit = cuts[i + 1];
            // The midpoint shows which slab side each axis is on for the whole piece.
            double midpoint = (enter + exit) * 0.5;
            double a = 0.0;
            double b = 0.0;
            double c = -radius * radius;
            for (int axis = 0; axis < 3; axis++) {
                double start = axis == 0 ? origin.f_82479_ : axis == 1 ? origin.f_82480_ : origin.f_82481_;
                double delta = axis == 0 ? dx : axis == 1 ? dy : dz;
                double min = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
                double max = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
                double point = start + delta * midpoint;
                if (point >= min && point <= max) continue;
                double boundary = point < min ? min : max;
                double relative = start - boundary;
                a += delta * delta;
                b += 2.0 * relative * delta;
                c += relative * relative;
            }
            // Already touching at the start of the piece; an origin inside the box returns 0 this
            // way.
            if ((a * enter + b) * enter + c <= 1.0e-10) return enter * length;
            double discriminant = b * b - 4.0 * a * c;
            // With no moving outside axis the distance is constant and, already beyond the radius,
            // stays there; a negative discriminant means the radius is never reached.
            if (a <= 1.0e-12 || discriminant < -1.0e-10) continue;
            // Example: origin (0,0,0), end (10,0,0), box x 4..6, y 2..3, z -1..1, radius 2.5. The
            // first piece gives 100t² - 80t + 13.75 with root 0.25, so entry is at 2.5.
            double root = (-b - Math.sqrt(Math.max(0.0, discriminant))) / (2.0 * a);
            if (root >= enter - 1.0e-10 && root <= exit + 1.0e-10) {
                return Math.max(0.0, Math.min(1.0, root)) * length;
            }
        }
        return Double.POSITIVE_INFINITY;
    }
}
