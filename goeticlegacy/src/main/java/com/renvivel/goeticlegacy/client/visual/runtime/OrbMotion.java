/*
 * Computes an orb's idle bob and casting shake and applies them to a pose. The castIntensity
 * overloads turn cast timing into an intensity, or -1 when there is none. sample turns ticks and
 * intensity into a Sample, and apply moves and rotates a PoseStack by it about a fixed pivot. A
 * per-owner phase keeps several orbs from shaking in step.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

public final class OrbMotion {
    public static final float BOB_AMPLITUDE = 0.03f;
    public static final float BOB_SPEED = 0.12f;
    private static final float CHARGE_TRANSLATION_MIN = 0.0015f;
    private static final float CHARGE_TRANSLATION_MAX = 0.005f;
    private static final float CHARGE_ROTATION_MIN = 0.004f;
    private static final float CHARGE_ROTATION_MAX = 0.014f;
    private static final float PIVOT_X = 0.5322104f;
    private static final float PIVOT_Y = 1.177985f;
    private static final float PIVOT_Z = 0.53125f;

    private OrbMotion() {}

    /**
     * Zero when chargeTicks is not positive, else age divided by chargeTicks, clamped to [0,1].
     */
    public static float chargeProgress(float age, int chargeTicks) {
        if (chargeTicks <= 0) return 0f;
        return clamp(age / chargeTicks);
    }

    /**
     * After the charge ends, eases from 1 down to 0.65 over 6 ticks; 3 ticks past the charge gives
     * smooth(0.5)=0.5 and 1-0.175=0.825.
     */
    public static float sustainIntensity(float age, int chargeTicks) {
        float decay = smooth(clamp((age - chargeTicks) / 6f));
        return 1f - 0.35f * decay;
    }

    public static float castIntensity(int phase, float age, int duration, int chargeTicks) {
        return castIntensity(phase, age, duration, chargeTicks, 1f);
    }

    public static float castIntensity(int phase, float age, int duration, int chargeTicks, float remaining) {
        // -1 signals that there is no cast intensity.
        if (duration <= 0 || remaining <= 0f) return -1f;
        float base;
        // With charge 10 and duration 40, age 5 is still charging, so base is 0.5. A charge at
        // least as long as the duration yields -1 before age reaches duration unless phase is 2 or
        // more, and 1 otherwise. Any other case sustains after a charge, or with no charge ramps
        // to 0.65 over 8 ticks.
        if (chargeTicks > 0 && chargeTicks < duration && age < chargeTicks) base = chargeProgress(age, chargeTicks);
        else if (chargeTicks >= duration) {
            if (age < duration && phase < 2) return -1f;
            base = 1f;
        } else {
            base = chargeTicks > 0
                    ? sustainIntensity(age, chargeTicks)
                    : 0.65f * smooth(clamp(age / 8f));
        }
        // Fades out as remaining, clamped to [0,1], drops.
        return base * smooth(clamp(remaining));
    }

    public static Sample sample(float ticks, boolean casting, float intensity, UUID owner) {
        // Bob applies only when not casting; a casting sample has no bob.
        float bob = casting ? 0f : (float) Math.sin(ticks * BOB_SPEED) * BOB_AMPLITUDE;
        if (!casting) {
            return new Sample(bob, 0f, 0f, 0f, 0f, 0f, 0f);
        }
        float phaseOffset = phase(owner);
        float eased = smooth(clamp(intensity));
        // Amplitude grows faster than linearly. Intensity 1 gives translation 0.005 and rotation
        // 0.014. Intensity 0.5 eases to 0.5, giving 0.00325*0.5 = 0.001625 translation.
        float translation = mix(CHARGE_TRANSLATION_MIN, CHARGE_TRANSLATION_MAX, eased) * eased;
        float rotation = mix(CHARGE_ROTATION_MIN, CHARGE_ROTATION_MAX, eased) * eased;
        float firstPass = ticks * 1.45f;
        float secondPass = ticks * 2.3f;
        // Distinct frequencies and phase multipliers per component keep the axes out of step.
        return new Sample(bob,
                translation * (float) Math.sin(firstPass + phaseOffset),
                translation * 0.72f * (float) Math.sin(secondPass + phaseOffset * 1.7f),
                translation * 0.82f * (float) Math.sin(ticks * 1.8f + phaseOffset * 0.63f),
                rotation * (float) Math.sin(ticks * 1.65f + phaseOffset * 1.2f),
                rotation * 0.8f * (float) Math.sin(firstPass + phaseOffset * 0.4f),
                rotation * 0.65f * (float) Math.sin(secondPass + phaseOffset * 1.9f));
    }

    public static void apply(PoseStack pose, Sample sample) {
        pose.m_252880_(sample.shakeX, sample.bobY + sample.shakeY, sample.shakeZ);
        // With all shake zero (not casting, or zero intensity), the pivot rotations are skipped.
        if (!sample.shaking()) return;
        // Moving to the pivot, rotating and moving back makes the rotations turn about the pivot
        // rather than the pose origin.
        pose.m_252880_(PIVOT_X, PIVOT_Y, PIVOT_Z);
        pose.m_252781_(Axis.f_252529_.m_252961_(sample.pitch));
        pose.m_252781_(Axis.f_252436_.m_252961_(sample.yaw));
        pose.m_252781_(Axis.f_252403_.m_252961_(sample.roll));
        pose.m_252880_(-PIVOT_X, -PIVOT_Y, -PIVOT_Z);
    }

    private static float phase(UUID owner) {
        if (owner == null) return 0f;
        // Both UUID halves feed the phase; a null owner gets 0.
        long mixed = owner.getMostSignificantBits()
                ^ Long.rotateLeft(owner.getLeastSignificantBits(), 17);
        // maps the low 16 bits onto [0, 2π)
        return (mixed & 0xffffL) * 9.58738e-05f;
    }

    private static float smooth(float value) {
        return value * value * (3f - 2f * value);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public record Sample(float bobY, float shakeX, float shakeY, float shakeZ,
                         float pitch, float yaw, float roll) {
        public boolean shaking() {
            return shakeX != 0f || shakeY != 0f || shakeZ != 0f
                    || pitch != 0f || yaw != 0f || roll != 0f;
        }
    }
}
