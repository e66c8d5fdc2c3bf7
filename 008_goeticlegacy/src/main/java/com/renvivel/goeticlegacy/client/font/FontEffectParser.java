/*
 * Reads inline effect tokens out of chat text, removes them, and carries the resulting effect
 * state on each following glyph. A token is a section sign, "{gl:", a name and "}", and the state
 * travels as a transport colour, plus bold for some materials. Raw strings are scanned character
 * by character alongside vanilla formatting codes. Already-styled sequences are first flattened
 * into code point and style pairs, and they also accept the bare "gl:" form. For line wrapping,
 * glyphs are grouped into runs of equal style and state, each tagged with a numbered insertion
 * marker. After the caller wraps the text, restore turns each marked run back into its original
 * style, prefixed with tokens that rebuild its state.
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
    private static final String PREFIX = "\u00A7{gl:";
    private static final String DECOMPOSED_PREFIX = "gl:";
    private static final String WRAP_MARKER_PREFIX = "goeticlegacy:font_wrap/";

    public record Parsed(FormattedCharSequence sequence, boolean hasEffects) {}

    /**
     * Cheap check before any glyph work; null or text without the full opener is treated as plain.
     */
    public static boolean mayContainProtocol(String text) {
        return text != null && text.contains(PREFIX);
    }

    public static Parsed parse(String text, Style baseStyle) {
        if (!mayContainProtocol(text)) {
            // No opener means nothing to strip, so the text is wrapped with the base style and
            // reported as effect-free.
            return new Parsed(FormattedCharSequence.m_13714_(text, baseStyle), false);
        }
        List<Glyph> glyphs = new ArrayList<>();
        FontEffectState state = FontEffectState.NONE;
        Style vanillaStyle = baseStyle;
        boolean found = false;
        // Effect state persists until a reset token and is independent of vanilla codes; e.g. in
        // "§{gl:z}A§rB" the B gets the base style yet keeps the glitch overlay.
        for (int i = 0; i < text.length();) {
            Token token = tokenAt(text, i);
            if (token != null) {
                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            char c = text.charAt(i);
            // A section sign followed by a recognised formatting code consumes both chars; RESET
            // restores the base style, other codes merge into the running style.
            if (c == '\u00A7' && i + 1 < text.length()) {
                ChatFormatting formatting = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (formatting != null) {
                    vanillaStyle = formatting == ChatFormatting.RESET ? baseStyle : vanillaStyle.m_131164_(formatting);
                    i += 2;
                    continue;
                }
            }
            // Works in code points, so a surrogate pair becomes one glyph.
            int codePoint = text.codePointAt(i);
            glyphs.add(new Glyph(codePoint, applyTransport(vanillaStyle, state)));
            i += Character.charCount(codePoint);
        }
        // found reports whether any known token appeared, even if it changed nothing visible.
        return new Parsed(sequence(glyphs), found);
    }

    public static Parsed parse(FormattedCharSequence input) {
        List<Glyph> source = new ArrayList<>();
        // Flattens the sequence into a list so a token spanning several styled pieces can be
        // matched by position.
        input.m_13731_((index, style, codePoint) -> {
            source.add(new Glyph(codePoint, style));
            return true;
        });
        // Returns the input object itself when no opener exists, avoiding a rebuild.
        if (!containsPrefix(source)) return new Parsed(input, false);

        List<Glyph> output = new ArrayList<>(source.size());
        FontEffectState state = FontEffectState.NONE;
        boolean found = false;
        for (int i = 0; i < source.size();) {
            Token token = tokenAt(source, i);
            if (token != null) {
                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            Glyph glyph = source.get(i++);
            // The glyph keeps its incoming style, with the transport colour layered on top only
            // when the state is custom.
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
        if (!containsPrefix(source)) return new Prepared(input, false, Map.of());

        List<WrappedGlyph> output = new ArrayList<>(source.size());
        FontEffectState state = FontEffectState.NONE;
        boolean found = false;
        for (int i = 0; i < source.size();) {
            Token token = tokenAt(source, i);
            if (token != null) {
                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            Glyph glyph = source.get(i++);
            // Style and state are kept apart here; appendWrappingRun applies the transport colour
            // per run.
            output.add(new WrappedGlyph(glyph.codePoint, glyph.style, state));
        }
        // An opener was seen but no known name followed, e.g. "gl:foo}", so the input is returned
        // unchanged.
        if (!found) return new Prepared(input, false, Map.of());

        List<FormattedText> runs = new ArrayList<>();
        Map<String, RestoredRun> restoredRuns = new LinkedHashMap<>();
        StringBuilder contents = new StringBuilder();
        Style runStyle = null;
        FontEffectState runState = null;
        for (WrappedGlyph glyph : output) {
            // A new run starts whenever style or state changes; e.g. "A§{gl:z}BC" in one style
            // yields run 0 "A" with no effect and run 1 "BC" with glitch.
            if (runStyle != null && (!runStyle.equals(glyph.style) || !runState.equals(glyph.state))) {
                appendWrappingRun(runs, restoredRuns, contents, runStyle, runState);
                contents.setLength(0);
            }
            runStyle = glyph.style;
            runState = glyph.state;
            contents.appendCodePoint(glyph.codePoint);
        }
        // Flushes the last run; runStyle stays null only when every glyph was part of a token.
        if (runStyle != null) appendWrappingRun(runs, restoredRuns, contents, runStyle, runState);
        return new Prepared(FormattedText.m_130768_(runs), true, restoredRuns);
    }

    private static void appendWrappingRun(List<FormattedText> runs,
            Map<String, RestoredRun> restoredRuns, StringBuilder contents, Style originalStyle,
            FontEffectState state) {
        // The insertion marker lets restore() map a wrapped run back to its original style and effects.
        String marker = WRAP_MARKER_PREFIX + restoredRuns.size();
        // Markers are numbered by map size, so runs get distinct keys in order: font_wrap/0,
        // font_wrap/1 and so on.
        restoredRuns.put(marker, new RestoredRun(originalStyle, state));
        Style wrappingStyle = originalStyle.m_131138_(marker);
        // The wrapped copy gets the same transport colour and forced bold that parse would apply,
        // so wrapping sees bold-forcing materials as bold.
        if (state.isCustom()) {
            wrappingStyle = wrappingStyle.m_178520_(FontEffectRegistry.transportRgb(state));
            if (FontEffectRegistry.forcesBold(state.material())) {
                wrappingStyle = wrappingStyle.m_131136_(true);
            }
        }
        runs.add(FormattedText.m_130762_(contents.toString(), wrappingStyle));
    }

    /**
     * Carries the marked text for a wrapper plus the marker table restore needs; the table is
     * empty whenever hasEffects is false.
     */
    public static final class Prepared {
        private final FormattedText text;
        private final boolean hasEffects;
        private final Map<String, RestoredRun> restoredRuns;

        private Prepared(FormattedText text, boolean hasEffects,
                Map<String, RestoredRun> restoredRuns) {
            this.text = text;
            this.hasEffects = hasEffects;
            this.restoredRuns = restoredRuns;
        }

        public FormattedText text() { return text; }
        public boolean hasEffects() { return hasEffects; }

        public FormattedText restore(FormattedText line) {
            // Lines from effect-free input carry no markers, so they are returned as given.
            if (!hasEffects) return line;
            List<FormattedText> runs = new ArrayList<>();
            line.m_7451_((style, contents) -> {
                // A run split across lines keeps its marker on every piece, so each piece is
                // restored with its own token prefix.
                RestoredRun restored = restoredRuns.get(style.m_131189_());
                runs.add(restored == null
                        ? FormattedText.m_130762_(contents, style)
                        : FormattedText.m_130762_(protocolFor(restored.state) + contents, restored.style));
                // An empty result tells the visitor to continue, so every piece of the line is
                // visited.
                return Optional.empty();
            }, Style.f_131099_);
            return FormattedText.m_130768_(runs);
        }
    }

    private static String protocolFor(FontEffectState state) {
        // Always opens with a reset so a restored run does not inherit state from earlier text;
        // e.g. VOID with glitch becomes the reset, "ender" and "z" tokens.
        StringBuilder protocol = new StringBuilder("\u00A7{gl:r}");
        switch (state.material()) {
            case TRANSCENDENT -> protocol.append("\u00A7{gl:g}");
            case PULSE -> protocol.append("\u00A7{gl:p}");
            case JADE -> protocol.append("\u00A7{gl:jade}");
            case STARFIELD -> protocol.append("\u00A7{gl:s}");
            case VOID -> protocol.append("\u00A7{gl:ender}");
            case WIND -> protocol.append("\u00A7{gl:w}");
            case VOID_DREAM -> protocol.append("\u00A7{gl:void_dream}");
            case VOID_DREAM_LORE -> protocol.append("\u00A7{gl:void_dream_lore}");
            // Any other material adds no material token, leaving just the reset.
            default -> { }
        }
        if (state.has(FontEffectRegistry.Overlay.GLITCH)) protocol.append("\u00A7{gl:z}");
        if (state.has(FontEffectRegistry.Overlay.SPECTRAL_BREATH)) {
            protocol.append("\u00A7{gl:breath}");
        }
        if (state.has(FontEffectRegistry.Temporal.TYPEWRITER)) {
            protocol.append("\u00A7{gl:t}");
        }
        return protocol.toString();
    }

    private static FormattedCharSequence sequence(List<Glyph> glyphs) {
        // Indices given to the sink are positions in the glyph list, not in the source string; a
        // false return from the sink stops the walk.
        return sink -> {
            for (int i = 0; i < glyphs.size(); i++) {
                Glyph glyph = glyphs.get(i);
                if (!sink.m_6411_(i, glyph.style, glyph.codePoint)) return false;
            }
            return true;
        };
    }

    private static Style applyTransport(Style style, FontEffectState state) {
        // A plain state leaves the style alone, so untokenised text keeps its own colour.
        if (!state.isCustom()) return style;
        Style rendered = style.m_178520_(FontEffectRegistry.transportRgb(state));
        return FontEffectRegistry.forcesBold(state.material())
                ? rendered.m_131136_(true)
                : rendered;
    }

    private static FontEffectState apply(FontEffectState state, String rawName) {
        // Matching ignores case; a name handled here takes effect only if isKnown also lists it,
        // because tokens are recognised only through isKnown.
        return switch (rawName.toLowerCase(Locale.ROOT)) {
            case "g", "transcendent" -> state.withMaterial(FontEffectRegistry.Material.TRANSCENDENT);
            // "v" sets two effects at once: jade material plus the spectral breath overlay.
            case "v" -> state.withMaterial(FontEffectRegistry.Material.JADE)
                    .withOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
            case "jade" -> state.withMaterial(FontEffectRegistry.Material.JADE);
            case "breath", "spectral_breath" -> state.withOverlay(
                    FontEffectRegistry.Overlay.SPECTRAL_BREATH);
            case "p", "pulse" -> state.withMaterial(FontEffectRegistry.Material.PULSE);
            case "s", "starfield" -> state.withMaterial(FontEffectRegistry.Material.STARFIELD);
            case "ender", "void", "ender_etching", "void_etching" -> state.withMaterial(FontEffectRegistry.Material.VOID);
            case "void_dream" -> state.withMaterial(FontEffectRegistry.Material.VOID_DREAM);
            case "void_dream_lore" -> state.withMaterial(FontEffectRegistry.Material.VOID_DREAM_LORE);
            case "w", "wind" -> state.withMaterial(FontEffectRegistry.Material.WIND);
            case "z", "glitch" -> state.withOverlay(FontEffectRegistry.Overlay.GLITCH);
            case "t", "typewriter" -> state.withTemporal(FontEffectRegistry.Temporal.TYPEWRITER);
            // Reset drops material, overlays and temporal effect together.
            case "r", "reset" -> FontEffectState.NONE;
            default -> state;
        };
    }

    private static boolean containsPrefix(List<Glyph> glyphs) {
        for (int i = 0; i < glyphs.size(); i++) {
            if (matches(glyphs, i, PREFIX) || matches(glyphs, i, DECOMPOSED_PREFIX)) return true;
        }
        return false;
    }

    private static boolean matches(List<Glyph> glyphs, int start, String prefix) {
        if (start + prefix.length() > glyphs.size()) return false;
        for (int i = 0; i < prefix.length(); i++) {
            if (glyphs.get(start + i).codePoint != prefix.charAt(i)) return false;
        }
        return true;
    }

    private static Token tokenAt(String text, int start) {
        if (!text.startsWith(PREFIX, start)) return null;
        // The name ends at the first closing brace; with no brace the opener stays as text.
        int close = text.indexOf('}', start + PREFIX.length());
        if (close < 0) return null;
        String name = text.substring(start + PREFIX.length(), close);
        // Unknown names yield null, so the characters continue through the normal glyph path.
        return isKnown(name) ? new Token(name, close + 1) : null;
    }

    private static Token tokenAt(List<Glyph> glyphs, int start) {
        // The full opener is tried before the bare "gl:" form, so the section sign and brace are
        // consumed with the token.
        String prefix = matches(glyphs, start, PREFIX) ? PREFIX
                : matches(glyphs, start, DECOMPOSED_PREFIX) ? DECOMPOSED_PREFIX
                : null;
        if (prefix == null) return null;
        StringBuilder name = new StringBuilder();
        int cursor = start + prefix.length();
        while (cursor < glyphs.size() && glyphs.get(cursor).codePoint != '}') {
            int cp = glyphs.get(cursor++).codePoint;
            // Rejects non-ASCII names and names over 25 characters: the length check runs before
            // each append, so a 26th character returns null.
            if (cp > 0x7F || name.length() > 24) return null;
            name.appendCodePoint(cp);
        }
        // A name that runs to the end of the list without a closing brace is not a token.
        return cursor < glyphs.size() && isKnown(name.toString())
                ? new Token(name.toString(), cursor + 1)
                : null;
    }

    /**
     * Names recognised as tokens; a name missing here stays visible text even if apply handles it.
     */
    private static boolean isKnown(String rawName) {
        return switch (rawName.toLowerCase(Locale.ROOT)) {
            case "g", "transcendent", "v", "jade", "breath", "spectral_breath",
                    "p", "pulse", "s", "starfield", "ender", "ender_etching", "void", "void_etching",
                    "void_dream", "void_dream_lore",
                    "w", "wind", "z", "glitch", "t", "typewriter",
                    "r", "reset" -> true;
            default -> false;
        };
    }

    private record Glyph(int codePoint, Style style) {}
    private record Token(String name, int end) {}
    private record WrappedGlyph(int codePoint, Style style, FontEffectState state) {}
    private record RestoredRun(Style style, FontEffectState state) {}

    private FontEffectParser() {}
}
