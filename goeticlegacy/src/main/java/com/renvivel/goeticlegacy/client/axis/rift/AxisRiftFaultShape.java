/*
 * Computes the rift's geometry on a 0–47 station scale: the main fault line with quantized
 * sideways wobble, and a time-based opening factor. It also gives the station span of each of the
 * two fork branches, their end tapers, and branch positions. A branch runs from a point on the
 * main line toward an outer target, bends sideways, and is clamped within 85% of the plan's
 * half-width at its forward position.
 */
package com.renvivel.goeticlegacy.client.axis.rift;

import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisRiftWaveGeometry;

import net.minecraft.world.phys.Vec3;

/** Fault path, taper, opening, and every branch's curvature. */
public final class AxisRiftFaultShape {
    private AxisRiftFaultShape() {}

    public static Vec3 point(final AxisCombatData.RiftPlan plan, final long seed,
            final double progress) {
        final double t = Math.max(0.0, Math.min(1.0, progress));
        // The phase comes from the low 8 bits of the seed, spread over a full turn.
        final double phase = (seed & 255L) / 255.0 * Math.PI * 2.0;
        // The two sine terms keep raw within ±0.40. For example, raw 0.27 becomes 4.32 sixteenths,
        // rounds to 4, and yields an offset of 0.25.
        final double raw = Math.sin(t * 9.0 + phase) * 0.30 + Math.sin(t * 23.0 + phase) * 0.10;
        // Waypoint jitter is quantized to sixteenths.
        final double offset = Math.rint(raw * 16.0) / 16.0;
        // The perpendicular axis.
        final Vec3 side = new Vec3(plan.forward().f_82481_, 0.0, -plan.forward().f_82479_);
        return plan.center()
                .m_82549_(plan.forward().m_82490_(t * AxisRiftWaveGeometry.length(plan, 0)))
                .m_82549_(side.m_82490_(offset));
    }

    /**
     * A negative deepen tick means no deepening yet, which holds the opening at 64%. For example,
     * 1.5 after birth gives smooth(0.5) = 0.5, times 0.64, times the clamped close, which is 0.32
     * when close is 1.
     */
    public static double opening(final long born, final long deepen, final double now,
            final double close) {
        final double born01 = smooth((now - born) / 3.0);
        final double deepen01 = deepen < 0L ? 0.0 : smooth((now - deepen) / 4.0);
        return born01 * (0.64 + 0.36 * deepen01) * Math.max(0.0, Math.min(1.0, close));
    }

    /* ─────────── fork branches ─────────── */

    // Branch stations and tapers.
    public static int start(final int branch) {
        // Branch 1 spans stations 13–33 and branch 2 spans 27–43; any other value means the main
        // fault, spanning 0–47.
        return branch == 1 ? 13 : branch == 2 ? 27 : 0;
    }

    public static int end(final int branch) {
        return branch == 1 ? 33 : branch == 2 ? 43 : 47;
    }

    /**
     * Ramps up over the first seventh of the span and down over the last seventh, and is 1 in
     * between. For example, branch 1 at station 14 gives t = 0.05 and a result of about 0.28.
     * Stations outside the span clamp to 0.
     */
    public static double taper(final int branch, final int station) {
        final double t =
                (double) (station - start(branch)) / (end(branch) - start(branch));
        return smooth(t * 7.0) * smooth((1.0 - t) * 7.0);
    }

    // Branch curvature.
    public static Vec3 point(final AxisCombatData.RiftPlan plan, final long seed,
            final int branch, final int station) {
        if (branch == 0) {
            return point(plan, seed, station / 47.0);
        }
        final int branchStart = start(branch);
        final double t = (double) (station - branchStart) / (end(branch) - branchStart);
        // The branch leaves the main line at the main fault's own point for its start station.
        final Vec3 root = point(plan, seed, branchStart / 47.0);
        final Vec3 side = new Vec3(plan.forward().f_82481_, 0.0, -plan.forward().f_82479_);
        // Branch 1 heads toward the wave direction -1 and branch 2 toward +1.
        final int which = branch == 1 ? -1 : 1;
        final Vec3 outer = plan.center().m_82549_(AxisRiftWaveGeometry
                .direction(plan, which)
                .m_82490_(AxisRiftWaveGeometry.length(plan, which) * end(branch) / 47.0));
        // Sideways bend along the branch.
        final Vec3 bend = side.m_82490_(0.10 * Math.sin(t * 7.0) * Math.sin(t * Math.PI));
        final Vec3 p = root.m_165921_(outer, t).m_82549_(bend);
        // Clamp the lateral excursion to the local width.
        final Vec3 away = p.m_82546_(plan.center());
        final double frontAmount = away.m_82526_(plan.forward());
        final double maxLateral = AxisRiftWaveGeometry
                .halfWidth(plan, frontAmount / plan.majorRadius()) * 0.85;
        final double lateral = Math.max(-maxLateral, Math.min(maxLateral, away.m_82526_(side)));
        return plan.center().m_82549_(plan.forward().m_82490_(frontAmount))
                .m_82549_(side.m_82490_(lateral));
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, and 3t² − 2t³ in between.
     */
    private static double smooth(final double v) {
        final double t = Math.max(0.0, Math.min(1.0, v));
        return t * t * (3.0 - 2.0 * t);
    }
}
