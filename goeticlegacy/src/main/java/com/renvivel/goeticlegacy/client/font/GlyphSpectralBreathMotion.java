package com.renvivel.goeticlegacy.client.font;

import net.minecraft.client.Minecraft;

/** Non-linear parallax for the dim Spectral Breath ghost. */
public final class GlyphSpectralBreathMotion {
    private GlyphSpectralBreathMotion() {}

    public record Offset(float x, float y) {}

    public record Frame(Offset ghost, float alpha) {}

    private static final double EVENT_PERIOD_SECONDS = 14.60D;

    public static Frame capture() {
        // Use a bounded phase so trigonometric terms never wrap or lose float precision.
        double time = gameSeconds() % 1_200.0D;

        // Slow, incommensurate layers avoid a simple looping sine-wave drift.
        double slow = 0.5D + 0.5D * Math.sin(time * 0.72D);
        // A nested sine warps the drift phase so the combined motion does not repeat on a short
        // period.
        double drift = 0.5D + 0.5D * Math.sin(time * 0.43D + Math.sin(time * 0.17D) * 0.80D);
        // Breath is a weighted mix of two values in [0, 1], so it stays in [0, 1].
        double breath = clamp(slow * 0.64D + drift * 0.36D, 0.0D, 1.0D);

        // Keep the base ghost faint but visible: its opacity stays between 20% and 30%.
        float x = (float) (0.22D + breath * 0.24D);
        float y = (float) (-0.34D - breath * 0.36D);
        float alpha = (float) (0.20D + breath * 0.10D);

        // Every 14.6 s a breath event runs over the first 2.45 s; for the rest of the period the
        // base parallax is left as it is.
        double eventTime = time % EVENT_PERIOD_SECONDS;
        // Spread outward for 0.55 s with opacity rising up to 0.40.
        if (eventTime < 0.55D) {
            double spread = smoothstep(0.0D, 1.0D, eventTime / 0.55D);
            x += (float) (spread * 0.72D);
            y -= (float) (spread * 0.58D);
            alpha += (float) (spread * 0.10D);
        } else if (eventTime < 0.82D) {
            // Pull back to the glyph over 0.27 s while opacity fades from 0.40 to 0.22.
            double gather = smoothstep(0.0D, 1.0D, (eventTime - 0.55D) / 0.27D);
            x *= (float) (1.0D - gather);
            y *= (float) (1.0D - gather);
            alpha = (float) (0.40D - gather * 0.18D);
        } else if (eventTime < 1.32D) {
            // A brief dim pause before the exhale.
            x *= 0.08F;
            y *= 0.08F;
            alpha = 0.18F;
        } else if (eventTime < 2.45D) {
            double phase = (eventTime - 1.32D) / 1.13D;
            // Sine starts and ends at zero, so the ghost departs from and returns to its normal
            // parallax, rather than snapping between offsets.
            double exhale = Math.sin(phase * Math.PI);
            x += (float) (exhale * 0.92D);
            y -= (float) (exhale * 0.74D);
            alpha = (float) (0.16D + exhale * 0.22D);
        }
        return new Frame(new Offset(x, y), alpha);
    }

    private static double gameSeconds() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            return (minecraft.f_91073_.m_46467_() + (double) minecraft.m_91296_()) / 20.0D;
        }
        return System.currentTimeMillis() / 1000.0D;
    }

    private static double smoothstep(final double edge0, final double edge1, final double value) {
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
