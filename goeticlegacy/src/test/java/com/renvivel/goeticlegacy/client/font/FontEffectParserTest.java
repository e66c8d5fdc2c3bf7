/*
 * Tests how the font effect parser turns §{gl:…} tokens into per-glyph effect styles and removes
 * them from the visible text, and how FontEffectWrapping keeps effects across wrapped lines.
 * glyphs walks a parsed sequence into code point and style pairs, text joins the visible code
 * points, and state asks FontEffectRegistry which effect a glyph's style carries. Each test
 * compares the visible text with the resolved state at chosen glyph indices.
 */
package com.renvivel.goeticlegacy.client.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;
import org.junit.jupiter.api.Test;

/**
 * The font mixins (FontMixin on Font's draw and width methods, the string splitter mixins) hand
 * text to FontEffectParser and FontEffectWrapping; these tests call them the same way.
 */
class FontEffectParserTest {
    private record Glyph(int codePoint, Style style) {
    }

    private static List<Glyph> glyphs(FormattedCharSequence sequence) {
        List<Glyph> glyphs = new ArrayList<>();
        // Collects glyphs in visiting order; the index is not kept since list position gives it.
        sequence.m_13731_((index, style, codePoint) -> glyphs.add(new Glyph(codePoint, style)));
        return glyphs;
    }

    private static String text(List<Glyph> glyphs) {
        StringBuilder text = new StringBuilder();
        glyphs.forEach(glyph -> text.appendCodePoint(glyph.codePoint()));
        return text.toString();
    }

    private static FontEffectState state(Glyph glyph) {
        return FontEffectRegistry.resolveState(glyph.style());
    }

    @Test
    void markupIsDroppedAndTheMarkedTextCarriesItsEffectUntilAReset() {
        // The g token sets the transcendent material and r resets it; both tokens vanish, leaving
        // "Glow plain".
        FontEffectParser.Parsed parsed = FontEffectParser.parse("§{gl:g}Glow§{gl:r} plain", Style.f_131099_);

        List<Glyph> glyphs = glyphs(parsed.sequence());
        assertTrue(parsed.hasEffects());
        assertEquals("Glow plain", text(glyphs));
        assertEquals(FontEffectRegistry.Material.TRANSCENDENT, state(glyphs.get(0)).material());
        // Index 4 is the space after "Glow", already reset; index 5's style equals the style
        // passed in, so a reset leaves nothing behind in the style.
        assertEquals(FontEffectState.NONE, state(glyphs.get(4)));
        assertEquals(Style.f_131099_, glyphs.get(5).style());
    }

    @Test
    void tokensAddUpAndVanillaCodesStillApplyWithResetBackToTheCallersStyle() {
        Style bold = Style.f_131099_.m_131136_(true);
        // Three tokens stack material, overlay and temporal on 'a'; §c colors 'b' and keeps them;
        // §r goes back to the bold caller style and 'c' still keeps the effect; §{gl:v} then
        // changes only the overlay for 'd'.
        List<Glyph> glyphs = glyphs(FontEffectParser.parse("§{gl:jade}§{gl:z}§{gl:t}a§cb§rc§{gl:v}d", bold).sequence());

        assertEquals("abcd", text(glyphs));
        FontEffectState layered = FontEffectState.NONE.withMaterial(FontEffectRegistry.Material.JADE)
                .withOverlay(FontEffectRegistry.Overlay.GLITCH).withTemporal(FontEffectRegistry.Temporal.TYPEWRITER);
        assertEquals(layered, state(glyphs.get(0)));
        assertEquals(layered, state(glyphs.get(1)));
        // 'c' stays bold after §r because the reset goes back to the style passed in, not to an
        // empty style.
        assertTrue(glyphs.get(2).style().m_131154_());
        assertEquals(layered.withOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH), state(glyphs.get(3)));
    }

    @Test
    void unknownOrUnclosedTokensStayLiteralText() {
        // An unknown name leaves the whole token as text and reports no effects.
        FontEffectParser.Parsed unknown = FontEffectParser.parse("§{gl:sparkle}a", Style.f_131099_);
        assertFalse(unknown.hasEffects());
        assertEquals("§{gl:sparkle}a", text(glyphs(unknown.sequence())));

        // A token without its closing brace stays literal as well.
        FontEffectParser.Parsed unclosed = FontEffectParser.parse("x §{gl:g", Style.f_131099_);
        assertFalse(unclosed.hasEffects());
        assertEquals("x §{gl:g", text(glyphs(unclosed.sequence())));
    }

    @Test
    void aComponentWhoseSectionSignWasAlreadyConsumedStillCarriesItsEffect() {
        // Component text reaches the draw hook as a sequence in which "§{" is already gone.
        List<Glyph> glyphs = glyphs(FontEffectParser.parse(Component.m_237113_("§{gl:golden}Gold§{gl:r}!").m_7532_()).sequence());

        assertEquals("Gold!", text(glyphs));
        // Index 4 is the '!' after the reset.
        assertEquals(FontEffectRegistry.Material.GOLDEN, state(glyphs.get(0)).material());
        assertEquals(FontEffectState.NONE, state(glyphs.get(4)));
    }

    @Test
    void wrappedLinesKeepTheEffectOfTheTextTheyHoldAndNoWrapMarker() {
        Minecraft minecraft = TestGame.client();
        FormattedText content = FormattedText.m_130762_("plain words then §{gl:s}starry words that wrap over lines",
                Style.f_131099_.m_131140_(ChatFormatting.GRAY));
        List<FormattedText> lines = new ArrayList<>();

        // A width of 60 forces the sentence over several lines; splitLines must return true and
        // hand each line to the callback, whose continuation flag isn't checked.
        assertTrue(FontEffectWrapping.splitLines(minecraft.f_91062_.m_92865_(), content, 60, Style.f_131099_,
                (line, continuation) -> lines.add(line)));

        assertTrue(lines.size() > 2);
        // Each line is drawn through Font like any formatted text: decomposed, then parsed.
        List<Glyph> all = new ArrayList<>();
        for (FormattedText line : lines) {
            // Each line is decomposed from an empty base style into a sink and parsed again, as
            // the draw path does.
            all.addAll(glyphs(FontEffectParser.parse(sink -> StringDecomposer.m_14328_(line, Style.f_131099_, sink)).sequence()));
        }
        String visible = text(all);
        // Wrapping may drop spaces at line breaks, so spaces are removed before comparing.
        assertEquals("plainwordsthenstarrywordsthatwrapoverlines", visible.replace(" ", ""));
        // The index of "starry" marks the first glyph expected to carry the starfield material.
        int starry = visible.indexOf("starry");
        for (int i = 0; i < all.size(); i++) {
            // Every glyph before that index must have no material and every one from it on must be
            // starfield, so the effect started on one line carries onto the following lines.
            assertEquals(i >= starry ? FontEffectRegistry.Material.STARFIELD : FontEffectRegistry.Material.NONE,
                    state(all.get(i)).material(), "glyph " + i + " of " + visible);
            assertNull(all.get(i).style().m_131189_(), "no wrap marker left as insertion text");
        }
    }
}
