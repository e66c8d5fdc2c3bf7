/*
 * Turns text carrying "§{gl:name}" tokens into a FormattedCharSequence with the tokens removed and
 * each remaining glyph recolored with its effect state's transport color. The String overload also
 * consumes vanilla § formatting codes. The sequence overload keeps each glyph's own style and also
 * accepts tokens written without the leading § and brace. Tokens update one running state from
 * left to right, and a glyph takes whatever state is in force when it is reached.
 * Parsed.hasEffects reports whether any known token was consumed.
 */
package com.renvivel.goeticlegacy.client.font;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Strips gl: effect tokens from text and tags the following glyphs with effect transport colors. */
public final class FontEffectParser {
    private static final String PREFIX = "\u00a7{gl:";
    /**
     * Matched only by the glyph-list scan; the String path looks for the full prefix alone.
     */
    private static final String DECOMPOSED_PREFIX = "gl:";

    public record Parsed(FormattedCharSequence sequence, boolean hasEffects) {}

    /**
     * Null gives false, and only the full prefix counts, so bare "gl:" in a String is never
     * parsed.
     */
    public static boolean mayContainProtocol(String text) { return text != null && text.contains(PREFIX); }

    public static Parsed parse(String text, Style baseStyle) {
        // Without the prefix the text is wrapped unchanged with the base style and no rebuild
        // happens.
        if (!mayContainProtocol(text)) return new Parsed(FormattedCharSequence.m_13714_(text, baseStyle), false);
        // Vanilla formatting codes are resolved during extraction and never
        // enter the FormattedCharSequence as characters.
        List<Glyph> glyphs = new ArrayList<>();
        FontEffectState state = FontEffectState.NONE;
        Style vanillaStyle = baseStyle;
        boolean found = false;
        // The index advances past a whole token, past a two-character formatting code, or by the
        // code point's char count, so surrogate pairs stay intact.
        for (int i = 0; i < text.length();) {
            Token token = tokenAt(text, i);
            if (token != null) {
                // Tokens accumulate: "§{gl:g}§{gl:z}" yields TRANSCENDENT plus GLITCH, and only a
                // reset token clears the state back to NONE.
                state = apply(state, token.name);
                found = true;
                i = token.end;
                continue;
            }
            char c = text.charAt(i);
            // A § in the last position, or one followed by a character that m_126645_ returns null
            // for, falls through and is kept as an ordinary glyph.
            if (c == '\u00a7' && i + 1 < text.length()) {
                ChatFormatting formatting = ChatFormatting.m_126645_(text.charAt(i + 1));
                if (formatting != null) {
                    // RESET restores only the vanilla base style; the effect state is unaffected
                    // by vanilla codes.
                    vanillaStyle = formatting == ChatFormatting.RESET ? baseStyle : vanillaStyle.m_131164_(formatting);
                    i += 2;
                    continue;
                }
            }
            int codePoint = text.codePointAt(i);
            // The transport color is fixed when the glyph is created, so later tokens never
            // recolor earlier glyphs.
            glyphs.add(new Glyph(codePoint, applyTransport(vanillaStyle, state)));
            i += Character.charCount(codePoint);
        }
        // Text that contains the prefix but no valid token is still rebuilt, but hasEffects stays
        // false.
        return new Parsed(sequence(glyphs), found);
    }

    public static Parsed parse(FormattedCharSequence input) {
        List<Glyph> source = new ArrayList<>();
        // Flattens the input into one glyph per code point, keeping each glyph's own style.
        input.m_13731_((index, style, codePoint) -> {
            source.add(new Glyph(codePoint, style));
            return true;
        });
        // When no prefix is present, the original sequence object is returned as is.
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
            // Vanilla codes are not handled here, and each glyph's existing style is the base for
            // its transport color.
            Glyph glyph = source.get(i++);
            output.add(new Glyph(glyph.codePoint, applyTransport(glyph.style, state)));
        }
        return new Parsed(sequence(output), found);
    }

    private static FormattedCharSequence sequence(List<Glyph> glyphs) {
        // Indexes passed to the sink are positions in the rebuilt list, not offsets in the source
        // text. Iteration stops as soon as the sink returns false.
        return sink -> { for (int i = 0; i < glyphs.size(); i++) {
            Glyph glyph = glyphs.get(i);
            if (!sink.m_6411_(i, glyph.style, glyph.codePoint)) return false;
        }
        return true; };
    }

    private static Style applyTransport(Style style, FontEffectState state) {
        // Custom states are carried to the renderer encoded in the text color.
        return state.isCustom() ? style.m_178520_(FontEffectRegistry.transportRgb(state)) : style;
    }

    private static FontEffectState apply(FontEffectState state, String rawName) {
        // Names are matched case-insensitively. Material names replace the material, while overlay
        // and temporal names add flags. "v" sets JADE plus spectral breath, whereas "jade" sets
        // the material alone.
        return switch (rawName.toLowerCase(Locale.ROOT)) {
            case "g", "transcendent" -> state.withMaterial(FontEffectRegistry.Material.TRANSCENDENT);
            case "v" -> state.withMaterial(FontEffectRegistry.Material.JADE)
                    .withOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
            case "jade" -> state.withMaterial(FontEffectRegistry.Material.JADE);
            case "breath", "spectral_breath" -> state.withOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
            case "p", "pulse" -> state.withMaterial(FontEffectRegistry.Material.PULSE);
            case "s", "starfield" -> state.withMaterial(FontEffectRegistry.Material.STARFIELD);
            case "void", "void_etching" -> state.withMaterial(FontEffectRegistry.Material.VOID);
            case "z", "glitch" -> state.withOverlay(FontEffectRegistry.Overlay.GLITCH);
            case "t", "typewriter" -> state.withTemporal(FontEffectRegistry.Temporal.TYPEWRITER);
            case "r", "reset" -> FontEffectState.NONE;
            default -> state;
        };
    }

    private static boolean containsPrefix(List<Glyph> glyphs) {
        for (int i = 0; i < glyphs.size(); i++) if (matches(glyphs, i, PREFIX) || matches(glyphs, i, DECOMPOSED_PREFIX))
            return true;
        return false;
    }

    private static boolean matches(List<Glyph> glyphs, int start, String prefix) {
        // The bounds check stops a prefix near the end of the list from reading past it.
        if (start + prefix.length() > glyphs.size()) return false;
        for (int i = 0; i < prefix.length(); i++) if (glyphs.get(start + i).codePoint != prefix.charAt(i)) return false;
        return true;
    }

    private static Token tokenAt(String text, int start) {
        if (!text.startsWith(PREFIX, start)) return null;
        // The first '}' after the prefix closes the token; a missing brace or unknown name yields
        // null, and the characters are then handled by the rest of the loop like any others.
        int close = text.indexOf('}', start + PREFIX.length());
        if (close < 0) return null;
        String name = text.substring(start + PREFIX.length(), close);
        return isKnown(name) ? new Token(name, close + 1) : null;
    }

    private static Token tokenAt(List<Glyph> glyphs, int start) {
        String prefix = matches(glyphs, start, PREFIX) ? PREFIX
                : matches(glyphs, start, DECOMPOSED_PREFIX) ? DECOMPOSED_PREFIX : null;
        if (prefix == null) return null;
        StringBuilder name = new StringBuilder();
        int cursor = start + prefix.length();
        while (cursor < glyphs.size() && glyphs.get(cursor).codePoint != '}') {
            int cp = glyphs.get(cursor++).codePoint;
            // Scanning gives up on a non-ASCII code point, or when 25 characters have been
            // collected without a closing brace.
            if (cp > 0x7F || name.length() > 24) return null;
            name.appendCodePoint(cp);
        }
        // A name that runs to the end of the list without '}' is not a token.
        if (cursor >= glyphs.size() || !isKnown(name.toString())) return null;
        // The end index points just past the '}' in glyph positions, which is where the caller
        // resumes.
        return new Token(name.toString(), cursor + 1);
    }

    private static boolean isKnown(String rawName) {
        return switch (rawName.toLowerCase(Locale.ROOT)) {
            case "g", "v", "p", "s", "z", "t", "r", "transcendent", "jade", "breath", "spectral_breath", "pulse",
                    "starfield",
                    "void", "void_etching", "glitch", "typewriter", "reset" -> true;
            default -> false;
        };
    }

    private record Glyph(int codePoint, Style style) {}

    private record Token(String name, int end) {}

    private FontEffectParser() {}
}
