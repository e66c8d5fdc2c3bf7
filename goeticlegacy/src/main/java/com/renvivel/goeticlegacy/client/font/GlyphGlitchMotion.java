/*
 * Computes a shared glitch jitter for each frame. During a short burst at the start of each cycle,
 * capture returns a base offset plus warm and cool ghost offsets split in opposite directions;
 * otherwise it returns IDLE. offset picks the offset for a render layer and adds a small spread by
 * ordinal, returning zero unless the glyph has the glitch overlay. All randomness is derived from
 * the cycle index, so every glyph within the same cycle and impulse sees the same values.
 */
package com.renvivel.goeticlegacy.client.font;

import net.minecraft.client.Minecraft;

/** Periodic jitter bursts with warm/cool ghost separation for the glitch overlay. */
public final class GlyphGlitchMotion {
    private GlyphGlitchMotion() {}

    public record Offset(float x, float y) {
        public static final Offset ZERO = new Offset(0.0F, 0.0F);
    }

    public record Frame(boolean active, Offset base, Offset warm, Offset cool) {
        public static final Frame IDLE = new Frame(false, Offset.ZERO, Offset.ZERO, Offset.ZERO);
    }

    private static final double CYCLE_SECONDS = 4.25D;
    private static final double BURST_SECONDS = 0.24D;

    public static Frame capture() {
        double time = gameSeconds();
        // The cycle index seeds the pseudo-random picks, so each 4.25 s cycle gets its own jitter.
        double cycle = Math.floor(time / CYCLE_SECONDS);
        double cyclePhase = time / CYCLE_SECONDS - cycle;
        double elapsed = cyclePhase * CYCLE_SECONDS;
        // Outside the first 0.24 s of each cycle there is no motion.
        if (elapsed >= BURST_SECONDS) return Frame.IDLE;

        double phase = elapsed / BURST_SECONDS;
        // The envelope rises from 0 to 1 over the first 5.5% of the burst and falls back to 0 over
        // the last 18%, so offsets start and end at zero.
        double envelope = smoothstep(0.00D, 0.055D, phase) * (1.0D - smoothstep(0.82D, 1.00D, phase));
        // The burst splits into three impulses numbered 0–2; min keeps a phase near 1 from
        // yielding 3.
        int impulse = Math.min(2, (int) Math.floor(phase * 3.0D));
        // Each impulse can flip the horizontal direction independently.
        double direction = stableRandom(cycle, impulse + 17.0D) < 0.5D ? -1.0D : 1.0D;
        // At full envelope the kick lies between 0.72 and 1.30.
        double kick = (0.72D + stableRandom(cycle + impulse, 29.0D) * 0.58D) * envelope;

        float baseX = (float) (direction * kick);
        float baseY = (float) ((stableRandom(cycle, impulse + 41.0D) - 0.5D) * 0.48D * envelope);
        // The ghosts sit mirrored on either side of the base, 0.48–0.94 apart horizontally at full
        // envelope, with the warm ghost on the kick's side.
        float split = (float) ((0.48D + stableRandom(cycle, impulse + 53.0D) * 0.46D) * envelope);
        float splitY = (float) ((stableRandom(cycle, impulse + 67.0D) - 0.5D) * 0.24D * envelope);

        return new Frame(
                true,
                new Offset(baseX, baseY),
                new Offset(baseX + (float) direction * split, baseY + splitY),
                new Offset(baseX - (float) direction * split, baseY - splitY));
    }

    public static Offset offset(
            final Frame frame,
            final GlyphEffectData data,
            final GlyphEffectVertexEncoding.RenderLayer layer
    ) {
        if (!frame.active() || !data.hasOverlay(FontEffectRegistry.Overlay.GLITCH)) return Offset.ZERO;

        Offset source = switch (layer) {
            case BASE -> frame.base();
            case WARM_GHOST -> frame.warm();
            case COOL_GHOST -> frame.cool();
            case SPECTRAL_GHOST -> Offset.ZERO;
        };
        // (ordinal*37)&3 yields 0–3, mapped to -0.0675..0.0675 horizontally. Example: ordinal 1
        // gives 37&3 = 1, so (1 - 1.5) * 0.045 = -0.0225.
        float variance = (((data.ordinal() * 37) & 3) - 1.5F) * 0.045F;
        return new Offset(source.x() + variance, source.y());
    }

    private static double gameSeconds() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            // When f_91073_ is non-null, time comes from its m_46467_ plus m_91296_, divided by
            // 20; otherwise wall-clock seconds are used.
            return (minecraft.f_91073_.m_46467_() + (double) minecraft.m_91296_()) / 20.0D;
        }
        return System.currentTimeMillis() / 1000.0D;
    }

    private static double stableRandom(final double seed, final double salt) {
        // Takes the fractional part of a scaled sine, giving a value in [0,1) that is always the
        // same for the same seed and salt.
        double value = Math.sin(seed * 12.9898D + salt * 78.233D) * 43758.5453D;
        return value - Math.floor(value);
    }

    private static double smoothstep(final double edge0, final double edge1, final double value) {
        // Returns 0 below edge0 and 1 above edge1, with a smooth cubic curve between them.
        double t = clamp((value - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
