/*
 * Defines the rift's shape as three lobes fanned −17°, 0° and +17° from the plan's forward
 * direction. The side lobes are 0.94 × majorRadius long, and each lobe widens elliptically from
 * 0.42 at its ends. progress gives a point's smallest normalised distance along any lobe or
 * connector band containing it, or 2.0 outside. sample places one of 21 lanes, and arrivalAge
 * turns progress into the wave tick that reaches the point.
 */
package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.world.phys.Vec3;

public final class AxisRiftWaveGeometry {
    public static final int LOBES = 3;
    public static final int LANES_PER_LOBE = 7;
    public static final int LANE_COUNT = LOBES * LANES_PER_LOBE;

    private AxisRiftWaveGeometry() {
    }

    /**
     * The connector bands sit at 0.43, 0.66 and 0.84 of majorRadius along forward. Each is 0.22
     * blocks either side of its mark and reaches tan 17° × along + 0.28 sideways.
     */
    public static double progress(AxisCombatData.RiftPlan plan, Vec3 point) {
        Vec3 relative = point.m_82546_(plan.center());
        double earliest = 2.0;
        for (int lobe = -1; lobe <= 1; lobe++) {
            Vec3 forward = direction(plan, lobe);
            double along = relative.m_82526_(forward);
            double length = length(plan, lobe);
            double t = along / length;
            if (along >= 0.0 && along <= length
                    && Math.abs(relative.m_82526_(new Vec3(forward.f_82481_, 0.0, -forward.f_82479_)))
                    <= halfWidth(plan, t)) {
                earliest = Math.min(earliest, t);
            }
        }

        double along = relative.m_82526_(plan.forward());
        double t = along / plan.majorRadius();
        double connector = Math.min(Math.abs(t - 0.43),
                Math.min(Math.abs(t - 0.66), Math.abs(t - 0.84)));
        double reach = Math.tan(Math.toRadians(17.0)) * Math.max(0.0, along) + 0.28;
        if (t >= 0.0 && t <= 1.0 && connector * plan.majorRadius() <= 0.22
                && Math.abs(relative.m_82526_(new Vec3(plan.forward().f_82481_, 0.0,
                -plan.forward().f_82479_))) <= reach) {
            earliest = Math.min(earliest, t);
        }
        return earliest;
    }

    public static int arrivalAge(AxisCombatData.RiftPlan plan, Vec3 point) {
        double t = progress(plan, point);
        if (t < 0.0 || t > 1.0) return -1;
        // This matches advanceWave's slices: t = 0.5 gives ceil(6) − 1 = 5, and t = 0 clamps to 0.
        return Math.max(0, (int) Math.ceil(t * 12) - 1);
    }

    public static Vec3 sample(AxisCombatData.RiftPlan plan, int laneId, double progress, int age) {
        if (laneId < 0 || laneId >= LANE_COUNT) {
            throw new IllegalArgumentException("Invalid rift lane " + laneId);
        }
        // laneIds 0–6 are lobe −1, 7–13 are lobe 0 and 14–20 are lobe 1. laneId 10 is lobe 0 with
        // across 0, which is the centre line.
        int lobe = laneId / LANES_PER_LOBE - 1;
        int across = laneId % LANES_PER_LOBE - 3;
        Vec3 direction = direction(plan, lobe);
        Vec3 side = new Vec3(direction.f_82481_, 0.0, -direction.f_82479_);
        double width = halfWidth(plan, progress);
        double lateral = across / 3.0 * width;
        // Lanes span ±1 half-width, plus a wobble of up to 12% of it.
        double noise = Math.sin(progress * 17.0 + laneId * 2.17) * 0.12 * width;
        return plan.center().m_82549_(direction.m_82490_(length(plan, lobe) * progress))
                .m_82549_(side.m_82490_(lateral + noise));
    }

    public static Vec3 direction(AxisCombatData.RiftPlan plan, int lobe) {
        double angle = Math.toRadians(17.0 * lobe);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 forward = plan.forward();
        // Rotates forward about the vertical axis by 17° per lobe step and drops y.
        return new Vec3(forward.f_82479_ * cos + forward.f_82481_ * sin, 0.0,
                forward.f_82481_ * cos - forward.f_82479_ * sin);
    }

    public static double length(AxisCombatData.RiftPlan plan, int lobe) {
        return plan.majorRadius() * (lobe == 0 ? 1.0 : 0.94);
    }

    public static double halfWidth(AxisCombatData.RiftPlan plan, double progress) {
        double ellipse = Math.sqrt(Math.max(0.0,
                1.0 - Math.pow(progress * 2.0 - 1.0, 2.0)));
        return 0.42 + plan.minorRadius() * 0.29 * ellipse;
    }
}
