/*
 * Decides whether a meteor blast can pass between two points. It walks the blocks on the segment,
 * collects their collision boxes, and measures how much of the segment lies inside those boxes.
 * blastReaches gathers the boxes and hands them to solidThickness. solidThickness clips the
 * segment against each box and sums the union of the covered fractions.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Terrain checks for meteor blasts. */
public final class StarfallTerrain {

    public static final double SMALL_BLAST_DEPTH = 4;
    public static final double MAIN_BLAST_DEPTH = 12;

    private StarfallTerrain() {}

    /**
     * Whether a blast passes from one point to another: every block on the
     * path must be loaded and inside the world border, and the combined solid
     * thickness of their collision boxes must stay within the budget.
     */
    public static boolean blastReaches(ServerLevel level, Entity context, Vec3 from, Vec3 to, double budget) {
        // Non-finite input, a negative budget, or a segment longer than 64 fails at once.
        if (!Double.isFinite(from.m_82556_()) || !Double.isFinite(to.m_82556_())
                || !Double.isFinite(budget) || budget < 0 || from.m_82557_(to) > 64 * 64) return false;
        List<AABB> boxes = new ArrayList<>();
        // The visitor returns FALSE at the first position that fails m_46805_ or the border check,
        // and null to continue. The final function yields TRUE only when no position stopped the
        // walk.
        boolean loaded = BlockGetter.m_151361_(from, to, boxes, (out, pos) -> {
            if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) return Boolean.FALSE;
            for (AABB box : level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82750_(context)).m_83299_()) {
                out.add(box.m_82338_(pos));
            }
            return null;
        }, out -> Boolean.TRUE);
        // The 1e-7 slack stops a thickness exactly equal to the budget from failing through
        // rounding.
        return loaded && solidThickness(from, to, boxes) <= budget + 1.0e-7;
    }

    /** Exact slab clipping and deterministic, touching-interval union. */
    public static double solidThickness(Vec3 from, Vec3 to, List<AABB> boxes) {
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        if (length < 1.0e-9) return 0;
        List<double[]> intervals = new ArrayList<>();
        for (AABB box : boxes) {
            double low = 0;
            double high = 1;
            for (int axis = 0; axis < 3; ++axis) {
                double origin = axis == 0 ? from.f_82479_ : axis == 1 ? from.f_82480_ : from.f_82481_;
                double step = axis == 0 ? delta.f_82479_ : axis == 1 ? delta.f_82480_ : delta.f_82481_;
                double min = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
                double max = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
                // A segment parallel to a slab either lies inside it everywhere or misses the box
                // entirely.
                if (Math.abs(step) < 1.0e-12) {
                    if (origin < min || origin > max) {
                        high = -1;
                        break;
                    }
                    continue;
                }
                // a and b are the segment fractions where it crosses the slab's two planes.
                // Intersecting them across all axes, within 0 to 1, leaves the part inside the
                // box.
                double a = (min - origin) / step;
                double b = (max - origin) / step;
                low = Math.max(low, Math.min(a, b));
                high = Math.min(high, Math.max(a, b));
                if (high <= low) break;
            }
            if (high > low) intervals.add(new double[]{low, high});
        }
        // Sorted by start, overlapping or touching intervals count once. For example, [0,0.3] and
        // [0.2,0.5] add 0.3 and then 0.2, for 0.5 times the length.
        intervals.sort(Comparator.comparingDouble(interval -> interval[0]));
        double sum = 0;
        double end = 0;
        for (double[] interval : intervals) {
            sum += Math.max(0, interval[1] - Math.max(end, interval[0]));
            end = Math.max(end, interval[1]);
        }
        return sum * length;
    }
}
