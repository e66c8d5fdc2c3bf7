/*
 * Holds the Void domain's default timing and size, and its shape test. The domain grows in over
 * OPEN ticks and fades over the last CLOSE ticks, covering a vertical cylinder whose radius is
 * scaled by that smooth envelope.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import com.renvivel.goeticlegacy.Config;

public final class NihilDomainRules {
    public static final int DURATION = 80, COOLDOWN = 160, OPEN = 10, CLOSE = 15;
    public static final float ARMOR_HEALTH_THRESHOLD = 0.75F, ARMOR_TRIGGER_CHANCE = 0.25F;
    public static final double RADIUS = 10.0, HALF_HEIGHT = 3.0;

    private NihilDomainRules() {}

    public record Parameters(int duration, double radius, double halfHeight, double evasionMultiplier) {
        public Parameters {
            // The minimum duration of 25 equals OPEN + CLOSE, so the fade-in and fade-out both
            // fit; out-of-range or non-finite values throw.
            if (duration < 25 || duration > 72_000 || !Double.isFinite(radius) || radius < .1 || radius > 64 ||
                    !Double.isFinite(halfHeight) || halfHeight < .1 || halfHeight > 32 ||
                    !Double.isFinite(evasionMultiplier) || evasionMultiplier < 0 || evasionMultiplier > 100) throw new IllegalArgumentException("Invalid Void domain parameters");
        }

        /**
         * With duration 80 at age 5, the open term smooth(0.5) = 0.5 and the close term smooth(5)
         * clamps to 1, giving 0.5. At age 72 the close term is smooth(0.533) ≈ 0.549.
         */
        public float envelope(double age) {
            if (age < 0 || age >= duration)
                return 0;
            return smooth(age / OPEN) * smooth((duration - age) / CLOSE);
        }

        public boolean contains(double x, double y, double z, double age) {
            double current = radius * envelope(age);
            return current > 0 && x * x + z * z <= current * current && Math.abs(y) <= halfHeight;
        }
    }

    public static Parameters configured() {
        var c = Config.ITEMS.nihilDomain;
        return new Parameters(Config.read(c.durationTicks), Config.read(c.radius), Config.read(c.halfHeight), Config.read(c.evasionMultiplier));
    }

    /**
     * Same curve as Parameters.envelope, but fixed to the default DURATION.
     */
    public static float envelope(double age) {
        if (age < 0 || age >= DURATION)
            return 0;
        return smooth(age / OPEN) * smooth((DURATION - age) / CLOSE);
    }

    /**
     * Clamps to [0, 1], then applies the smoothstep curve 3x² − 2x³, so both ends have zero slope.
     */
    private static float smooth(double value) {
        float x = (float) Math.max(0, Math.min(1, value));
        return x * x * (3 - 2 * x);
    }

    public static boolean contains(double x, double y, double z, double age) {
        double radius = RADIUS * envelope(age);
        return radius > 0 && x * x + z * z <= radius * radius && Math.abs(y) <= HALF_HEIGHT;
    }
}
