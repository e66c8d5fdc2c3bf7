/*
 * Turns successive wearer positions and body yaw into a damped two-axis tilt for a hanging
 * lantern, capped at 8 degrees. Each sample converts the move since the last one into
 * body-relative speed, sets a target tilt proportional to that speed, and eases toward it with a
 * spring. Invalid input, long gaps and large jumps reset the tilt to zero.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

/** Applies the wearer's recent waist-space movement to the free-hanging lantern. */
public final class LanternWaistMotion {
    private static final double LIMIT = Math.toRadians(8.0D);
    private double lastTime = Double.NaN;
    private double lastX;
    private double lastY;
    private double lastZ;
    private double lateral;
    private double foreAft;
    private double lateralVelocity;
    private double foreAftVelocity;

    /**
     * @param ticks fractional game time
     * @param bodyYawDegrees body yaw in Minecraft's convention
     */
    public Pose sample(double ticks,
                       double x,
                       double y,
                       double z,
                       double bodyYawDegrees) {
        if (!Double.isFinite(ticks)
                || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || !Double.isFinite(bodyYawDegrees)) {
            reset();
            return pose();
        }
        double dt = ticks - lastTime;
        // A repeated time returns the current pose without changing any state.
        if (dt == 0.0D) {
            return pose();
        }
        double dx = x - lastX;
        double dy = y - lastY;
        double dz = z - lastZ;
        // The first sample sees a NaN lastTime and lands here, so it only records; gaps over 5
        // ticks, time running backwards, or a move over 2 blocks (squared 4) restart the same way.
        if (!Double.isFinite(dt) || dt < 0.0D || dt > 5.0D || (dx * dx + dy * dy + dz * dz) > 4.0D) {
            reset();
            remember(ticks, x, y, z);
            return pose();
        }

        remember(ticks, x, y, z);
        double yaw = Math.toRadians(bodyYawDegrees);
        // dx and dz are rotated into the body frame by yaw and scaled by 20/dt to blocks per
        // second; at 0.04 rad per block/s the 8 degree cap (0.1396 rad) is reached at about 3.5
        // blocks/s.
        double vx = (Math.cos(yaw) * dx + Math.sin(yaw) * dz) * 20.0D / dt;
        double vz = (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) * 20.0D / dt;
        double targetLateral = clamp(-vx * 0.04D, LIMIT);
        double targetForeAft = clamp(vz * 0.04D, LIMIT);
        // About six substeps per tick keep the spring stable; one tick gives 6 steps of 1/120 s.
        // Damping 14 is below the critical 2·√90 ≈ 19, so the tilt overshoots its target slightly.
        int steps = Math.max(1, (int) Math.ceil(dt * 6.0D));
        double step = dt / (20.0D * steps);
        for (int i = 0; i < steps; i++) {
            lateralVelocity += ((90.0D * (targetLateral - lateral)) - 14.0D * lateralVelocity) * step;
            foreAftVelocity += ((90.0D * (targetForeAft - foreAft)) - 14.0D * foreAftVelocity) * step;
            lateral = clamp(lateral + lateralVelocity * step, LIMIT);
            foreAft = clamp(foreAft + foreAftVelocity * step, LIMIT);
        }
        return pose();
    }

    public Pose pose() {
        return new Pose((float) lateral, (float) foreAft);
    }

    private void remember(double ticks, double x, double y, double z) {
        lastTime = ticks;
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    private void reset() {
        lastTime = Double.NaN;
        lateral = foreAft = lateralVelocity = foreAftVelocity = 0.0D;
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    public record Pose(float lateral, float foreAft) { }
}
