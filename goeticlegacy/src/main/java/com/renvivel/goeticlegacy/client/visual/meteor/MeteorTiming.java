/*
 * Pure easing functions of age used for meteor effects.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

public final class MeteorTiming {
    private MeteorTiming() { }

    public static float clamp(float x) { return Math.max(0.0F, Math.min(1.0F, x)); }

    public static float smooth(float x) {
        x = clamp(x);
        // Smoothstep 3x² − 2x³ on the clamped input; 0.5 maps to 0.5.
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Fades from 1 at age 0 to 0 at age 3 and later.
     */
    public static float trail(float age) { return 1.0F - smooth(age / 3.0F); }

    /**
     * Zero outside [0, 9). From age 0 to 2 it eases from 0.22 down to 0.16. From 2 to 4 it rises
     * with a cubic ease-out to 1, plus a bump that peaks at +0.065 at age 3. From 4 to 9 it fades
     * to 0, meeting the earlier pieces at 0.16 and 1.
     */
    public static float impactSize(float age) {
        if (age < 0.0F || age >= 9.0F) return 0.0F;
        if (age < 2.0F) return 0.220F - 0.060F * smooth(age / 2.0F);
        if (age < 4.0F) {
            float t = clamp((age - 2.0F) / 2.0F);
            return 0.160F + 0.840F * (1.0F - (float) Math.pow(1.0F - t, 3.0D))
                    + 0.065F * (float) Math.sin(t * Math.PI);
        }
        return 1.0F - smooth((age - 4.0F) / 5.0F);
    }
}
