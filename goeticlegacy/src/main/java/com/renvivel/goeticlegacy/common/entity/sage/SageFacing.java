/*
 * Converts a horizontal offset into a yaw angle, turns a yaw toward a goal by a capped step, and
 * checks whether two yaws are both within a cast tolerance of a goal. It also rotates world-space
 * X/Z motion into sideways and forwards parts relative to a facing yaw. Every angle difference
 * passes through the shared wrap into [-180, 180).
 */
package com.renvivel.goeticlegacy.common.entity.sage;

/**
 * Facing and grounded-movement conversions.
 */
final class SageFacing {
    static final float CAST_TOLERANCE_DEGREES = 12.0F;
    private static final double MIN_HORIZONTAL_LENGTH = 1.0e-5;

    record LocalMovement(float sideways, float forwards) {
    }

    private SageFacing() {
    }

    /**
     * Returns fallback for non-finite input or an offset shorter than MIN_HORIZONTAL_LENGTH, where
     * the angle is not well defined. For example, dx 0, dz 1 gives 0 degrees, and dx -1, dz 0
     * gives 90.
     */
    static float targetYaw(double dx, double dz, float fallback) {
        if (!Double.isFinite(dx) || !Double.isFinite(dz)
            || Math.hypot(dx, dz) < MIN_HORIZONTAL_LENGTH) {
            return fallback;
        }
        return wrap((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    static float approach(float current, float desired, float maximum) {
        // Wrapping the delta makes the turn take the shorter way round: current 170, desired -170,
        // maximum 5 gives delta 20 and a result of 175, which is itself left unwrapped.
        final float delta = wrap(desired - current);
        return current + Math.max(-maximum, Math.min(maximum, delta));
    }

    static boolean aligned(float entityYaw, float bodyYaw, float desiredYaw) {
        return Float.isFinite(entityYaw) && Float.isFinite(bodyYaw) && Float.isFinite(desiredYaw)
            && Math.abs(wrap(desiredYaw - entityYaw)) <= CAST_TOLERANCE_DEGREES
            && Math.abs(wrap(desiredYaw - bodyYaw)) <= CAST_TOLERANCE_DEGREES;
    }

    static LocalMovement localMovement(double worldX, double worldZ, float facingYaw) {
        final double angle = Math.toRadians(facingYaw);
        final double sin = Math.sin(angle);
        final double cos = Math.cos(angle);
        return new LocalMovement(
            (float) (worldX * cos + worldZ * sin),
            (float) (-worldX * sin + worldZ * cos));
    }

    private static float wrap(float degrees) {
        // Java's % keeps the sign of the dividend, so both corrections are needed: 190 becomes
        // -170, and exactly 180 maps to -180.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
