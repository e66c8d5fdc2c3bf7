/*
 * Turns inline effect tokens such as §{gl:name} into per-glyph styles for the font renderer. Both
 * parse methods strip known tokens and track a FontEffectState across the text. Each remaining
 * code point gets a style carrying the state's transport color, plus bold for some materials.
 * prepareForWrapping strips tokens the same way but splits the text into runs tagged with unique
 * markers. Its Prepared result's restore method turns each wrapped line back into tokens and
 * original styles, so each line can be parsed again on its own. apply and isKnown share the token
 * vocabulary.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public final class FontEffectParser {

    /**
     * Full token prefix; a token ends at the next closing brace.
     */
    private static final String PREFIX = "§{gl:";

    /**
     * Glyph-list scanning also accepts this shorter prefix, so a bare gl:name} with a known name
     * is consumed as a token too.
     */
    private static final String DECOMPOSED_PREFIX = "gl:";
    /**
     * Each marker is this prefix plus a run index, so the third run gets goeticlegacy:font_wrap/2.
     */
    private static final String WRAP_MARKER_PREFIX = "goeticlegacy:font_wrap/";

    private FontEffectParser() {}

    /**
     * Checks only for the full prefix, not the shorter one.
     */
    public static boolean mayContainProtocol(String text) {

        return text != null && text.contains(PREFIX);
    }

    public static Parsed parse(String text, Style baseStyle) {

        // Text without the full prefix becomes a plain sequence with hasEffects false.
        if (!mayContainProtocol(text)) {

            return new Parsed(FormattedCharSequence.m_13714_(text, baseStyle), false);
        }
        List<Glyph> glyphs = new ArrayList<>();
        FontEffectState state = FontEffectState.NONE;
        Style vanillaStyle = baseStyle;
        boolean found = false;
        int i = 0;
        while (i < text.length()) {

            Token token = tokenAt(text, i);
            // A known token changes the state and emits no glyph; an unknown name is not a token,
            // so its characters render literally.
            if (token != null) {

                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            char c = text.charAt(i);
            // A section sign followed by a recognised formatting character updates the vanilla
            // style and is dropped, and RESET returns to baseStyle. A section sign before any
            // other character is kept as a glyph.
            if (c == '§' && i + 1 < text.length()) {

                ChatFormatting formatting = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (formatting != null) {

                    vanillaStyle = formatting == ChatFormatting.RESET ? baseStyle : vanillaStyle.m_131164_(formatting);
                    i += 2;
                    continue;
                }
            }
            // Stepping by code point keeps surrogate pairs together.
            int codePoint = text.codePointAt(i);
            glyphs.add(new Glyph(codePoint, applyTransport(vanillaStyle, state)));
            i += Character.charCount(codePoint);
        }
        // hasEffects is true only when at least one known token was consumed.
        return new Parsed(sequence(glyphs), found);
    }

    public static Parsed parse(FormattedCharSequence input) {

        List<Glyph> source = new ArrayList<>();
        // Flattening to code points lets a token match even when its characters carry different
        // styles.
        input.m_13731_((index, style, codePoint) -> {

            source.add(new Glyph(codePoint, style));
            return true;
        });
        // Either prefix anywhere enables token scanning; otherwise the input is returned as it is.
        if (!containsPrefix(source)) {

            return new Parsed(input, false);
        }
        List<Glyph> output = new ArrayList<>(source.size());
        FontEffectState state = FontEffectState.NONE;
        boolean found = false;
        int i = 0;
        while (i < source.size()) {

            Token token = tokenAt(source, i);
            if (token != null) {

                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            Glyph glyph = source.get(i++);
            // The glyph keeps its own style, and only the current state's transport is layered on
            // top.
            output.add(new Glyph(glyph.codePoint, applyTransport(glyph.style, state)));
        }
        return new Parsed(sequence(output), found);
    }

    public static Prepared prepareForWrapping(FormattedText input) {

        List<Glyph> source = new ArrayList<>();
        StringDecomposer.m_14328_(input, Style.f_131099_, (index, style, codePoint) -> {

            source.add(new Glyph(codePoint, style));
            return true;
        });
        if (!containsPrefix(source)) {

            return new Prepared(input, false, Map.of());
        }

        List<WrappedGlyph> output = new ArrayList<>(source.size());
        FontEffectState state = FontEffectState.NONE;
        boolean found = false;
        int i = 0;
        while (i < source.size()) {

            Token token = tokenAt(source, i);
            if (token != null) {

                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            Glyph glyph = source.get(i++);
            // Unlike parse, this stores the state beside the untouched style instead of applying
            // it, so restore can recover both.
            output.add(new WrappedGlyph(glyph.codePoint, glyph.style, state));
        }
        // A prefix with no known token after it leaves the input untouched.
        if (!found) {

            return new Prepared(input, false, Map.of());
        }

        List<FormattedText> runs = new ArrayList<>();
        Map<String, RestoredRun> restoredRuns = new LinkedHashMap<>();
        StringBuilder contents = new StringBuilder();
        Style runStyle = null;
        FontEffectState runState = null;
        for (WrappedGlyph glyph : output) {

            // A run ends whenever the style or the state changes. For example, two plain glyphs
            // followed by one glitched glyph give two runs.
            if (runStyle != null && (!runStyle.equals(glyph.style) || !runState.equals(glyph.state))) {

                appendWrappingRun(runs, restoredRuns, contents, runStyle, runState);
                contents.setLength(0);
            }
            runStyle = glyph.style;
            runState = glyph.state;
            contents.appendCodePoint(glyph.codePoint);
        }
        // Flushes the final run; runStyle stays null only when no glyphs remain.
        if (runStyle != null) {

            appendWrappingRun(runs, restoredRuns, contents, runStyle, runState);
        }
        return new Prepared(FormattedText.m_130768_(runs), true, restoredRuns);
    }

    private static void appendWrappingRun(
        List<FormattedText> runs,
        Map<String, RestoredRun> restoredRuns,
        StringBuilder contents,
        Style originalStyle,
        FontEffectState state
    ) {

        // The map size before insertion gives each run a unique, increasing index, and
        // LinkedHashMap keeps runs in insertion order.
        String marker = WRAP_MARKER_PREFIX + restoredRuns.size();
        restoredRuns.put(marker, new RestoredRun(originalStyle, state));
        // The marker goes onto the style through m_131138_, and restore looks it up again through
        // m_131189_.
        Style wrappingStyle = originalStyle.m_131138_(marker);
        // Custom runs get the same transport color and bold that applyTransport gives rendered
        // glyphs.
        if (state.isCustom()) {
            wrappingStyle = wrappingStyle.m_178520_(FontEffectRegistry.transportRgb(state));
            if (FontEffectRegistry.forcesBold(state.material())) {

                wrappingStyle = wrappingStyle.m_131136_(true);
            }
        }
        runs.add(FormattedText.m_130762_(contents.toString(), wrappingStyle));
    }

    private static String protocolFor(FontEffectState state) {

        // Every rebuilt prefix starts with a reset token, so earlier state on the line cannot
        // carry over; a material not listed adds no token.
        StringBuilder protocol = new StringBuilder("§{gl:r}");
        switch (state.material()) {
            case TRANSCENDENT -> protocol.append("§{gl:g}");
            case PULSE -> protocol.append("§{gl:p}");
            case JADE -> protocol.append("§{gl:jade}");
            case STARFIELD -> protocol.append("§{gl:s}");
            case ENDER -> protocol.append("§{gl:ender}");
            case WIND -> protocol.append("§{gl:w}");
            case NIHIL -> protocol.append("§{gl:nihil}");
            case NIHIL_LORE -> protocol.append("§{gl:nihil_lore}");
            case FLAWLESS -> protocol.append("§{gl:flawless}");
            case GOLDEN -> protocol.append("§{gl:golden}");
        }
        // Each flag present adds its own token. The v shorthand is never produced; its
        // jade-plus-breath effect comes out as two tokens.
        if (state.has(FontEffectRegistry.Overlay.GLITCH)) {

            protocol.append("§{gl:z}");
        }
        if (state.has(FontEffectRegistry.Overlay.SPECTRAL_BREATH)) {

            protocol.append("§{gl:breath}");
        }
        if (state.has(FontEffectRegistry.Temporal.TYPEWRITER)) {

            protocol.append("§{gl:t}");
        }
        return protocol.toString();
    }

    private static FormattedCharSequence sequence(List<Glyph> glyphs) {

        // Positions passed to the sink are indices in the glyph list, not offsets into the source
        // text, and iteration stops as soon as the sink returns false.
        return sink -> {

            for (int i = 0; i < glyphs.size(); i++) {

                Glyph glyph = glyphs.get(i);
                if (!sink.m_6411_(i, glyph.style, glyph.codePoint)) {

                    return false;
                }
            }
            return true;
        };
    }

    private static Style applyTransport(Style style, FontEffectState state) {
        // Non-custom states leave the style untouched, so vanilla colors survive.
        if (!state.isCustom()) {
            return style;
        }
        Style rendered = style.m_178520_(FontEffectRegistry.transportRgb(state));
        return FontEffectRegistry.forcesBold(state.material()) ? rendered.m_131136_(true) : rendered;
    }

    private static FontEffectState apply(FontEffectState state, String rawName) {

        // Names are case-insensitive. Material names go through withMaterial, overlays through
        // withOverlay and typewriter through withTemporal, while r or reset drops the state to
        // NONE.
        String name = rawName.toLowerCase(Locale.ROOT);
        return switch (name) {

            case "r", "reset" -> FontEffectState.NONE;
            case "g", "transcendent" -> state.withMaterial(FontEffectRegistry.Material.TRANSCENDENT);
            case "v" -> state.withMaterial(FontEffectRegistry.Material.JADE)
                .withOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
            case "jade" -> state.withMaterial(FontEffectRegistry.Material.JADE);
            case "breath", "spectral_breath" -> state.withOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
            case "p", "pulse" -> state.withMaterial(FontEffectRegistry.Material.PULSE);
            case "s", "starfield" -> state.withMaterial(FontEffectRegistry.Material.STARFIELD);
            case "ender" -> state.withMaterial(FontEffectRegistry.Material.ENDER);
            case "nihil" -> state.withMaterial(FontEffectRegistry.Material.NIHIL);
            case "nihil_lore" -> state.withMaterial(FontEffectRegistry.Material.NIHIL_LORE);
            case "flawless" -> state.withMaterial(FontEffectRegistry.Material.FLAWLESS);
            case "golden" -> state.withMaterial(FontEffectRegistry.Material.GOLDEN);
            case "w", "wind" -> state.withMaterial(FontEffectRegistry.Material.WIND);
            case "z", "glitch" -> state.withOverlay(FontEffectRegistry.Overlay.GLITCH);
            case "t", "typewriter" -> state.withTemporal(FontEffectRegistry.Temporal.TYPEWRITER);
            // Every name isKnown accepts has a case above; any other name leaves the state as it
            // was.
            default -> state;
        };
    }

    private static boolean containsPrefix(List<Glyph> glyphs) {

        for (int i = 0; i < glyphs.size(); i++) {

            if (matches(glyphs, i, PREFIX) || matches(glyphs, i, DECOMPOSED_PREFIX)) {

                return true;
            }
        }
        return false;
    }

    private static boolean matches(List<Glyph> glyphs, int start, String prefix) {

        // Fails early when fewer glyphs remain than the prefix has characters, then compares code
        // points with prefix chars one by one.
        if (start + prefix.length() > glyphs.size()) {

            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {

            if (glyphs.get(start + i).codePoint != prefix.charAt(i)) {

                return false;
            }
        }
        return true;
    }

    private static Token tokenAt(String text, int start) {

        if (!text.startsWith(PREFIX, start)) {

            return null;
        }
        // Here the name runs to the first closing brace with no length or character limit; without
        // a brace there is no token.
        int close = text.indexOf('}', start + PREFIX.length());
        if (close < 0) {

            return null;
        }
        String name = text.substring(start + PREFIX.length(), close);
        return isKnown(name) ? new Token(name, close + 1) : null;
    }

    private static Token tokenAt(List<Glyph> glyphs, int start) {

        // The full prefix is tried first, so §{gl: takes priority over gl: at the same position.
        String prefix = matches(glyphs, start, PREFIX) ? PREFIX : matches(glyphs, start, DECOMPOSED_PREFIX)
            ? DECOMPOSED_PREFIX
            : null;
        if (prefix == null) {

            return null;
        }
        StringBuilder name = new StringBuilder();
        int cursor = start + prefix.length();
        while (cursor < glyphs.size() && glyphs.get(cursor).codePoint != '}') {

            int cp = glyphs.get(cursor).codePoint;
            // Names must be ASCII. Because the length check runs before appending, at most 25
            // characters pass. A 26th character, or reaching the end without a brace, means no
            // token.
            if (cp > 0x7F || name.length() > 24) {

                return null;
            }
            name.appendCodePoint(cp);
            cursor++;
        }
        // The returned end is just past the brace, so the caller resumes after the token.
        return cursor < glyphs.size() && isKnown(name.toString()) ? new Token(name.toString(), cursor + 1) : null;
    }

    /**
     * Must list the same names as apply; a name missing here is never tokenized and stays visible
     * as text.
     */
    private static boolean isKnown(String rawName) {

        return switch (rawName.toLowerCase(Locale.ROOT)) {

            case "g",
                "v",
                "p",
                "s",
                "z",
                "t",
                "r",
                "transcendent",
                "jade",
                "breath",
                "spectral_breath",
                "pulse",
                "starfield",
                "ender",
                "nihil",
                "nihil_lore",
                "flawless",
                "golden",
                "wind",
                "w",
                "glitch",
                "typewriter",
                "reset" -> true;
            default -> false;
        };
    }

    /**
     * Result of prepareForWrapping: the text to wrap plus the marker map needed to rebuild each
     * wrapped line.
     */
    public static final class Prepared {

        private final FormattedText text;
        private final boolean hasEffects;
        private final Map<String, RestoredRun> restoredRuns;

        private Prepared(FormattedText text, boolean hasEffects, Map<String, RestoredRun> restoredRuns) {

            this.text = text;
            this.hasEffects = hasEffects;
            this.restoredRuns = restoredRuns;
        }

        public FormattedText text() {

            return text;
        }

        public boolean hasEffects() {

            return hasEffects;
        }

        public FormattedText restore(FormattedText line) {

            // Lines from input without effects are returned unchanged.
            if (!hasEffects) {

                return line;
            }
            List<FormattedText> runs = new ArrayList<>();
            line.m_7451_(
                (style, contents) -> {
                    // A piece with a known marker gets its run's protocol prepended and its
                    // original style back. A piece without a marker keeps its text and style.
                    RestoredRun restored = restoredRuns.get(style.m_131189_());
                    runs.add(
                        restored == null
                            ? FormattedText.m_130762_(contents, style)
                            : FormattedText.m_130762_(protocolFor(restored.state) + contents, restored.style)
                    );
                    // Returning empty keeps the visitor going over every piece.
                    return Optional.empty();
                },
                Style.f_131099_
            );
            return FormattedText.m_130768_(runs);
        }
    }

    public record Parsed(FormattedCharSequence sequence, boolean hasEffects) {}

    private record Glyph(int codePoint, Style style) {}

    private record WrappedGlyph(int codePoint, Style style, FontEffectState state) {}

    /**
     * The style before marking, plus the state active for that run.
     */
    private record RestoredRun(Style style, FontEffectState state) {}

    private record Token(String name, int end) {}
}
