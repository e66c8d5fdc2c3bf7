package com.renvivel.goeticlegacy.client.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

/**
 * The typewriter reveal as the mixins drive it: the tooltip mixin opens and closes the tooltip,
 * FontMixin enters a line for each parsed line it draws, and the glyph renderer captures a frame
 * and asks each glyph's alpha.
 */
class FontTemporalTimelineTest {
    private static final GlyphEffectData TYPED = new GlyphEffectData(
            FontEffectState.NONE.withTemporal(FontEffectRegistry.Temporal.TYPEWRITER), 0, 0, 0);

    private static FormattedCharSequence line(String text) {
        return FontEffectParser.parse(text, Style.f_131099_).sequence();
    }

    /** Draws one line of the open tooltip and returns when that line starts, in seconds. */
    private static double drawLine(String text) {
        try (FontTemporalContext.LineScope ignored = FontTemporalContext.enterLine(line(text))) {
            return FontTemporalTimeline.capture().lineStartSeconds();
        }
    }

    private static GlyphEffectData typed(int ordinal) {
        return new GlyphEffectData(TYPED.state(), ordinal, 0, 0);
    }

    @Test
    void eachTypedLineStartsWhenThePreviousOneHasBeenTypedAndPlainLinesTakeNoTime() {
        FontTemporalContext.beginTooltip();
        try {
            assertEquals(0.0, drawLine("§{gl:t}abc"));
            assertEquals(0.83, drawLine("plain text"), 1e-9);
            assertEquals(0.83, drawLine("§{gl:t}de§{gl:r}-§{gl:t}fgh"), 1e-9);
            // A line lasts as long as its longest typed run ("fgh"): 0.25 + 2 * 0.1 + 0.38 s.
            assertEquals(0.83 + 0.83, drawLine("§{gl:t}x"), 1e-9);
        } finally {
            FontTemporalContext.endTooltip();
        }
    }

    @Test
    void aTypedGlyphAppearsAtItsRevealTimeWithPausesEveryFourAndTwelveGlyphs() {
        FontTemporalTimeline.Frame early = new FontTemporalTimeline.Frame(1.0, 0.5, true);
        assertEquals(1.0F, early.alpha(GlyphEffectData.NONE));
        assertEquals(1.0F, early.alpha(typed(0)));
        assertEquals(1.0F, early.alpha(typed(2)));
        assertEquals(0.0F, early.alpha(typed(3)));
        // Ordinal 12 reveals at 0.25 + 1.2 + 3 * 0.07 + 0.18 = 1.84 s after its line starts.
        assertEquals(0.0F, new FontTemporalTimeline.Frame(1.839, 0.0, true).alpha(typed(12)));
        assertEquals(1.0F, new FontTemporalTimeline.Frame(1.841, 0.0, true).alpha(typed(12)));
        // Outside a tooltip the reveal loops every 12 s and blanks just before it wraps.
        assertEquals(1.0F, new FontTemporalTimeline.Frame(12.5, 0.0, false).alpha(typed(0)));
        assertEquals(0.0F, new FontTemporalTimeline.Frame(11.9, 0.0, false).alpha(typed(0)));
    }

    @Test
    void redrawingTheSameTooltipKeepsItsClockAndNewContentRestartsIt() throws Exception {
        FontTemporalContext.beginTooltip();
        drawLine("§{gl:t}hello");
        FontTemporalContext.endTooltip();
        Thread.sleep(120);

        FontTemporalContext.beginTooltip();
        drawLine("§{gl:t}hello");
        double kept = FontTemporalTimeline.capture().elapsedSeconds();
        FontTemporalContext.endTooltip();
        assertTrue(kept >= 0.12, "same content keeps running: " + kept);

        FontTemporalContext.beginTooltip();
        drawLine("§{gl:t}changed");
        double restarted = FontTemporalTimeline.capture().elapsedSeconds();
        FontTemporalContext.endTooltip();
        assertTrue(restarted < 0.1, "new content starts over: " + restarted);
    }
}
