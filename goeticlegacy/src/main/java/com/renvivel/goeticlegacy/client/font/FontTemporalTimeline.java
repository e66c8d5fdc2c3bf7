/*
 * Turns the tooltip clock into per-glyph typewriter visibility. capture reads
 * FontTemporalContext's snapshot once per frame. Frame.alpha then shows a glyph only once elapsed
 * time reaches its line start plus revealAt of its ordinal. Outside a tooltip, elapsed time loops
 * on a 12-second cycle.
 */
package com.renvivel.goeticlegacy.client.font;

/** Deterministic line-shared timing for tooltip typewriting and cycling effect demos. */
public final class FontTemporalTimeline {
    private static final double INITIAL_DELAY_SECONDS = 0.25D;
    private static final double CHARACTER_INTERVAL_SECONDS = 0.10D;
    private static final double SHORT_PAUSE_SECONDS = 0.07D;
    private static final double LONG_PAUSE_SECONDS = 0.18D;
    private static final double LINE_PAUSE_SECONDS = 0.38D;
    private static final double FALLBACK_CYCLE_SECONDS = 12.0D;
    private static final double FALLBACK_HOLD_SECONDS = 6.0D;

    private FontTemporalTimeline() {}

    /** Immutable render-frame timing input shared by every glyph in the current tooltip. */
    public record Frame(double elapsedSeconds, double lineStartSeconds, boolean tooltip) {
        public float alpha(final GlyphEffectData data) {
            if (!data.hasTemporal(FontEffectRegistry.Temporal.TYPEWRITER)) return 1.0F;

            // The ordinal is capped at 255 before its reveal time is computed.
            int ordinal = Math.min(data.ordinal(), 255);
            double elapsed = elapsedSeconds;
            if (!tooltip) {
                elapsed %= FALLBACK_CYCLE_SECONDS;
                if (elapsed > 11.8D) return 0.0F;
            }
            return elapsed >= lineStartSeconds + revealAt(ordinal) ? 1.0F : 0.0F;
        }
    }

    public static Frame capture() {
        FontTemporalContext.Snapshot snapshot = FontTemporalContext.snapshot(System.nanoTime());
        double elapsed = snapshot.elapsedSeconds();
        if (!snapshot.tooltip()) {
            // Outside a tooltip, the first 6 s of each 12 s cycle advance the reveal and the last
            // 6 s hold it at 6. Example: 20 s becomes 8 s after the modulo, then is clamped to 6
            // s.
            double revealWindow = FALLBACK_CYCLE_SECONDS - FALLBACK_HOLD_SECONDS;
            elapsed %= FALLBACK_CYCLE_SECONDS;
            if (elapsed > revealWindow) elapsed = revealWindow;
        }
        return new Frame(elapsed, snapshot.lineStartSeconds(), snapshot.tooltip());
    }

    static double lineDuration(final int glyphCount) {
        // A line lasts from its start to its last glyph's reveal plus a 0.38 s pause; zero glyphs
        // add no time.
        return glyphCount <= 0 ? 0.0D : revealAt(glyphCount - 1) + LINE_PAUSE_SECONDS;
    }

    static double revealAt(final int ordinal) {
        int safeOrdinal = Math.max(0, ordinal);
        // A short pause follows every 4th glyph and a long pause every 12th. Example: ordinal 12
        // gives 0.25 + 1.20 + 3*0.07 + 1*0.18 = 1.84 s.
        return INITIAL_DELAY_SECONDS
                + safeOrdinal * CHARACTER_INTERVAL_SECONDS
                + (safeOrdinal / 4) * SHORT_PAUSE_SECONDS
                + (safeOrdinal / 12) * LONG_PAUSE_SECONDS;
    }
}
