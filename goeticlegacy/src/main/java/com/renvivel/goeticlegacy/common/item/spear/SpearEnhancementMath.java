/*
 * Pure formulas for enhanced spears: release power, the closest point on a segment, steering of
 * wind motion, and per-stage tables. releasePower rises linearly to 1 at 40 held ticks, so 20
 * ticks gives 0.5.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import net.minecraft.world.phys.Vec3;

/** Pure enhanced-spear formulas. */
public final class SpearEnhancementMath {
    private SpearEnhancementMath() {}

    public static float releasePower(int heldTicks) {
        return Math.max(0F, Math.min(1F, heldTicks / 40F));
    }

    public static Vec3 nearestOnLane(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 line = to.subtract(from);
        double ls = line.lengthSqr();
        // u is the projection clamped to the segment; a segment shorter than about 1e-4 returns
        // from. For point (5,1,0) on the segment from (0,0,0) to (10,0,0), u is 0.5 and the result
        // is (5,0,0).
        double u = ls < 1.0E-8 ? 0D : Math.max(0D, Math.min(1D, point.subtract(from).dot(line) / ls));
        return from.add(line.scale(u));
    }

    public static Vec3 windMotion(Vec3 base, Vec3 look, boolean onGround) {
        if (onGround || base.horizontalDistanceSqr() < 1.0E-8 || look.horizontalDistanceSqr() < 1.0E-8) return base;
        double from = Math.atan2(base.z, base.x);
        double to = Math.atan2(look.z, look.x);
        // Wrapping the angle difference through sin and cos picks the shorter turn direction.
        double diff = Math.atan2(Math.sin(to - from), Math.cos(to - from));
        double maxTurn = Math.PI / 12D;
        // Each call turns the horizontal velocity by at most 15 degrees toward the look and keeps
        // the horizontal speed and y motion.
        double next = from + Math.max(-maxTurn, Math.min(maxTurn, diff));
        double speed = base.horizontalDistance();
        return new Vec3(Math.cos(next) * speed, base.y, Math.sin(next) * speed);
    }

    // Held-tick thresholds of the wind stages.
    public static final int WIND_START = 8;
    public static final int WIND_SECOND = 70;
    public static final int WIND_THIRD = 140;
    /**
     * At 100 held ticks, windStage returns 2, windSpeedBonus gives 0.70 and windLaneLife gives 80.
     */
    public static int windStage(int heldTicks) {
        return heldTicks < WIND_START ? 0 : heldTicks < WIND_SECOND ? 1 : heldTicks < WIND_THIRD ? 2 : 3;
    }
    public static double windSpeedBonus(int stage) {
        return stage <= 0 ? 0D : stage == 1 ? 0.30D : stage == 2 ? 0.70D : 1.10D;
    }
    public static int windLaneLife(int stage) {
        return stage <= 1 ? 60 : stage == 2 ? 80 : 100;
    }
}
