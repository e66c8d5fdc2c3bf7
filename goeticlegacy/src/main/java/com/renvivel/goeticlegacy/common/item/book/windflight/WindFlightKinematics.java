/*
 * Computes wind-flight velocity one tick at a time. A caller first gets a Step from Motion.begin,
 * which adds yaw-rotated, input-driven acceleration to the velocity carried from the previous
 * tick. It then moves by that Step and passes it to finish with drag factors and collision flags,
 * which store the next carried velocity; abort zeroes the carried velocity. begin returns null for
 * a tick number it already handled or for a non-finite yaw, a non-finite air speed or a negative
 * air speed, so a given tick advances the motion at most once.
 */
package com.renvivel.goeticlegacy.common.item.book.windflight;

/** Motion model for guide-book wind flight. */
public final class WindFlightKinematics {
    public static final double AIR_DRAG = 0.91f;
    public static final double VERTICAL_DRAG = 0.98f;
    public static final double FLIGHT_VERTICAL_RETENTION = 0.60d;
    public static final double AIR_CONTROL_SCALE = 0.20d;
    public static final double VERTICAL_CONTROL_SCALE = 3.0d;

    public record Control(Motion motion, WindFlightInput input) {
    }

    /** Velocity carried between ticks by this motion model. */
    public static final class Motion {
        private double carriedX;
        private double carriedY;
        private double carriedZ;
        private int lastTick = Integer.MIN_VALUE;

        public Step begin(int predictedTick, WindFlightInput input, double yawDegrees, double authoritativeAirSpeed) {
            if (predictedTick == this.lastTick || !Double.isFinite(yawDegrees)
                || !Double.isFinite(authoritativeAirSpeed) || authoritativeAirSpeed < 0.0d) return null;
            this.lastTick = predictedTick;
            final double horizontalLength = Math.hypot(input.forward(), input.strafe());
            // Normalizes diagonal input: forward 1 with strafe 1 gives length 1.414, so each axis
            // is divided by it and the push stays unit length, while single-axis input is left
            // unscaled.
            final double scale = Math.max(1.0d, horizontalLength);
            final double yaw = Math.toRadians(yawDegrees);
            final double controlledAcceleration = AIR_CONTROL_SCALE * authoritativeAirSpeed;
            final double desiredX = (input.strafe() * Math.cos(yaw) - input.forward() * Math.sin(yaw)) / scale;
            final double desiredZ = (input.forward() * Math.cos(yaw) + input.strafe() * Math.sin(yaw)) / scale;
            final double ownX = this.carriedX + desiredX * controlledAcceleration;
            final double ownZ = this.carriedZ + desiredZ * controlledAcceleration;
            // With air speed 0.1 the acceleration is 0.02, so neutral input still adds 0.02
            // upward, jump adds 0.08 and sneak subtracts 0.04; jump with sneak cancels to the
            // neutral case.
            final int vertical = (input.jump() ? 1 : 0) - (input.sneak() ? 1 : 0);
            // Carried vertical velocity already had vertical drag applied; undo it before applying retention.
            final double ownY = this.carriedY * (FLIGHT_VERTICAL_RETENTION / VERTICAL_DRAG)
                + controlledAcceleration * (1.0d + VERTICAL_CONTROL_SCALE * vertical);
            // The add values are the change to apply this tick; the own values are the resulting
            // velocity that finish later stores.
            return new Step(ownX - this.carriedX, ownY - this.carriedY, ownZ - this.carriedZ, ownX, ownY, ownZ);
        }

        public void finish(Step step, double horizontalDrag, double verticalDrag,
                           boolean horizontalCollision, boolean verticalCollision) {
            // A collision zeroes the carried velocity on that axis group instead of keeping it for
            // the next begin.
            this.carriedX = horizontalCollision ? 0.0d : step.ownX() * horizontalDrag;
            this.carriedZ = horizontalCollision ? 0.0d : step.ownZ() * horizontalDrag;
            this.carriedY = verticalCollision ? 0.0d : step.ownY() * verticalDrag;
        }

        public void abort() {
            this.carriedX = this.carriedY = this.carriedZ = 0.0d;
        }
    }

    public record Step(double addX, double addY, double addZ, double ownX, double ownY, double ownZ) {
    }

    private WindFlightKinematics() {}
}
