/*
 * Computes time-based distortion for void-dream text. Time wraps into a 12-second cycle with two
 * bursts. Per-tick hash noise drives a jitter offset and a sideways shift of glyph rows, both
 * scaled by the burst envelope and by the material's strength.
 */
package com.renvivel.goeticlegacy.client.font;

public final class VoidDreamFontMotion {
    public record Offset(float x, float y) {}

    public static float strength(FontEffectRegistry.Material material) {
        // VOID_DREAM gets full strength; any other material gets 0.34.
        return material == FontEffectRegistry.Material.VOID_DREAM ? 1.0F : 0.34F;
    }

    /**
     * Integer hash mapped to the range 0 to 1. Int overflow wraps in Java, so equal inputs always
     * give equal output.
     */
    static float noise(int x, int y, int tick) {
        int n = x * 1973 + y * 9277 + tick * 26699 + 911;
        n = (n ^ n >>> 16) * -2048144777;
        n = (n ^ n >>> 13) * -1028477379;
        return ((n ^ n >>> 16) & 0xffff) / 65535.0F;
    }

    /**
     * Each pulse rises from 0 to 1 before its centre, holds, then falls. The first pulse is at 1
     * from about 3.17 s to 3.24 s and at 0 outside 3.07 to 3.38 s. The result is the larger of the
     * two pulses.
     */
    public static float burst(float seconds) {
        float t = phase(seconds);
        return Math.max(pulse(t, 3.2F, 0.13F, 0.18F), pulse(t, 8.6F, 0.15F, 0.2F));
    }

    public static Offset jitter(float seconds, float strength) {
        float t = phase(seconds);
        // Forty-eight ticks per second, so the noise changes every 1/48 s.
        int tick = (int) Math.floor(t * 48.0F);
        float envelope = burst(t) * strength;
        return new Offset(
                (noise(11, 7, tick) - 0.5F) * 1.25F * envelope,
                (noise(5, 17, tick) - 0.5F) * 0.55F * envelope);
    }

    public static float band(float fontY, float seconds, float strength) {
        // Font rows from 4 up to 7 shift one way at full weight, rows 10 up to 12 shift the other
        // way at 0.65, and all others stay put.
        float stripe = fontY >= 4.0F && fontY < 7.0F ? 1.0F : (fontY >= 10.0F && fontY < 12.0F ? -0.65F : 0.0F);
        int tick = (int) Math.floor(phase(seconds) * 48.0F);
        return stripe * (1.7F + noise(3, 9, tick) * 0.6F) * burst(seconds) * strength;
    }

    /**
     * Wraps any time into [0, 12), including negative ones: -1 becomes 11.
     */
    private static float phase(float seconds) { return seconds - (float) Math.floor(seconds / 12.0F) * 12.0F; }

    private static float pulse(float t, float center, float lead, float tail) {
        float dt = t - center;
        return smooth(-lead, -lead * 0.22F, dt) * (1.0F - smooth(tail * 0.22F, tail, dt));
    }

    /**
     * Clamped smoothstep: 0 before start, 1 after end, an S-curve between.
     */
    private static float smooth(float start, float end, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - start) / (end - start)));
        return t * t * (3.0F - 2.0F * t);
    }

    private VoidDreamFontMotion() {}
}
