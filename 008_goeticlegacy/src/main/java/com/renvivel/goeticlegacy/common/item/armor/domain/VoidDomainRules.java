/*
 * Fixed timing and size constants for the domain, plus an envelope that scales its radius: it
 * eases in over the first OPEN ticks, holds at 1, and eases out over the last CLOSE ticks before
 * DURATION.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

public final class VoidDomainRules {
    public static final int DURATION = 80;
    public static final int COOLDOWN = 160;
    public static final int OPEN = 10;
    public static final int CLOSE = 15;
    public static final float ARMOR_HEALTH_THRESHOLD = .75F;
    public static final float ARMOR_TRIGGER_CHANCE = .25F;
    public static final double RADIUS = 10.0;
    public static final double HALF_HEIGHT = 3.0;

    private VoidDomainRules() { }

    public static float envelope(double age) {
        if (age < 0 || age >= DURATION) return 0F;
        // At age 5: smooth(0.5) = 0.5 and smooth(75/15), clamped to 1, gives 1, so the envelope is
        // 0.5 and the radius is 5.
        return smooth(age / OPEN) * smooth((DURATION - age) / CLOSE);
    }

    private static float smooth(double value) {
        float x = (float) Math.max(0.0, Math.min(1.0, value));
        return x * x * (3F - 2F * x);
    }

    public static boolean contains(double dx, double dy, double dz, double age) {
        double radius = RADIUS * envelope(age);
        // A vertical cylinder: the horizontal distance is bounded by the scaled radius, while the
        // height limit stays fixed.
        return radius > 0.0 && dx * dx + dz * dz <= radius * radius && Math.abs(dy) <= HALF_HEIGHT;
    }
}
