/*
 * Stateless geometry tests that decide whether an entity box is touched by a straight thrust, a
 * wind-blade segment or a sweeping arc. Each test returns POSITIVE_INFINITY for no contact. Thrust
 * and wind-blade tests otherwise return a squared distance, and the sweep returns how far through
 * its hit window contact occurs. withinReach is the shared first filter for the thrust and the
 * sweep.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GalesWakeTargeting {
    public static final double SWEEP_HALF_ANGLE = 60.0;
    public static final double THRUST_RADIUS = 0.6;

    private GalesWakeTargeting() {}

    /**
     * Clamps the eye into the box to get the nearest box point, then compares squared distance
     * with reach squared. Example: eye at the origin, box from x=2 to 3, reach 2 gives 4 ≤ 4, so
     * true.
     */
    public static boolean withinReach(Vec3 eye, AABB box, double reach) {
        if (!Double.isFinite(reach) || reach <= 0.0) return false;
        double x = Math.max(box.f_82288_, Math.min(eye.f_82479_, box.f_82291_));
        double y = Math.max(box.f_82289_, Math.min(eye.f_82480_, box.f_82292_));
        double z = Math.max(box.f_82290_, Math.min(eye.f_82481_, box.f_82293_));
        return eye.m_82531_(x, y, z) <= reach * reach;
    }

    /**
     * Three filters apply in turn: reach, then a behind-the-eye test, then a ray of length reach
     * against the box widened by THRUST_RADIUS. The result is the squared distance to the entry
     * point.
     */
    public static double thrustContact(Vec3 eye, Vec3 look, AABB box, double reach) {
        if (!Double.isFinite(reach) || reach <= 0.0) return Double.POSITIVE_INFINITY;
        if (!withinReach(eye, box, reach)) return Double.POSITIVE_INFINITY;
        Vec3 center = box.m_82399_();
        // Half-extent of the box projected onto the look direction
        double radius = Math.abs(look.f_82479_) * box.m_82362_() / 2.0
            + Math.abs(look.f_82480_) * box.m_82376_() / 2.0
            + Math.abs(look.f_82481_) * box.m_82385_() / 2.0;
        // Box lies entirely behind the eye
        if (center.m_82546_(eye).m_82526_(look) + radius <= 0.0) return Double.POSITIVE_INFINITY;
        return distanceSquared(eye, eye.m_82549_(look.m_82490_(reach)),
            box.m_82400_(THRUST_RADIUS), Double.POSITIVE_INFINITY);
    }

    /**
     * Returns 0 when the eye starts inside the occluder, otherwise the squared distance to where
     * eye-to-end enters it. The result counts only if it is strictly below blockSq. thrustContact
     * passes infinity, so any entry counts there.
     */
    public static double distanceSquared(Vec3 eye, Vec3 end, AABB occluder, double blockSq) {
        double entity = occluder.m_82390_(eye)
            ? 0.0
            : occluder.m_82371_(eye, end).map(p -> p.m_82557_(eye)).orElse(Double.POSITIVE_INFINITY);
        return entity < blockSq ? entity : Double.POSITIVE_INFINITY;
    }

    /**
     * Returns the squared distance from start to where the segment enters the box widened by
     * radius. A zero-length segment returns infinity, and a start already inside the widened box
     * yields no hit point.
     */
    public static double windBladeContact(Vec3 start, Vec3 end, AABB box, double radius) {
        Vec3 segment = end.m_82546_(start);
        double length = segment.m_82553_();
        if (length == 0.0) return Double.POSITIVE_INFINITY;
        Vec3 direction = segment.m_82490_(1.0 / length);
        Vec3 center = box.m_82399_();
        double halfWidth = Math.abs(direction.f_82479_) * box.m_82362_() / 2.0
            + Math.abs(direction.f_82480_) * box.m_82376_() / 2.0
            + Math.abs(direction.f_82481_) * box.m_82385_() / 2.0;
        // Box lies entirely beyond the end of the segment
        if (center.m_82546_(start).m_82526_(direction) - halfWidth > length) {
            return Double.POSITIVE_INFINITY;
        }
        return box.m_82400_(radius).m_82371_(start, end)
            .map(start::m_82557_).orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * Returns the first sampled sweep position whose eye-to-tip line reaches the slightly enlarged
     * box. That position is a fraction of the stage's hit window, not the raw progress passed in.
     * Non-sweeping attacks, bad reach or a reversed progress range return infinity.
     */
    public static double sweepContact(Vec3 eye, Vec3 look, Vec3 right, AABB box,
                                      double reach, int attack, double fromProgress, double toProgress) {
        if (!GalesWakeAttackProfile.sweeping(attack) || !Double.isFinite(reach) || reach <= 0.0 || toProgress < fromProgress) {
            return Double.POSITIVE_INFINITY;
        }
        if (!withinReach(eye, box, reach)) return Double.POSITIVE_INFINITY;
        GalesWakeAttackProfile profile = GalesWakeAttackProfile.stage(attack);
        // Maps raw progress into the hit window and clamps it to 0..1. Example: window 0.2..0.6
        // with progress 0.3..0.5 gives 0.25..0.75.
        double start = Math.max(0.0, Math.min(
            1.0, (fromProgress - profile.hitStart()) / (profile.hitEnd() - profile.hitStart())));
        double end = Math.max(0.0, Math.min(
            1.0, (toProgress - profile.hitStart()) / (profile.hitEnd() - profile.hitStart())));
        // Sample the arc roughly every two degrees
        int steps = Math.max(1, (int) Math.ceil((end - start) * 2.0 * SWEEP_HALF_ANGLE / 2.0));
        AABB swept = box.m_82377_(0.2, 0.6, 0.2);
        // Attack stage 0 sweeps from +60 to -60 degrees and every other stage sweeps the opposite
        // way.
        double direction = attack == 0 ? 1.0 : -1.0;
        for (int i = 0; i <= steps; i++) {
            double progress = start + (end - start) * i / steps;
            double angle = Math.toRadians(direction * SWEEP_HALF_ANGLE * (1.0 - 2.0 * progress));
            Vec3 tip = eye.m_82549_(look.m_82490_(Math.cos(angle) * reach))
                .m_82549_(right.m_82490_(Math.sin(angle) * reach));
            if (swept.m_82390_(eye) || swept.m_82371_(eye, tip).isPresent()) return progress;
        }
        return Double.POSITIVE_INFINITY;
    }
}
