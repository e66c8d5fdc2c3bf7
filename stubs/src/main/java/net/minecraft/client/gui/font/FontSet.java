// Stand-in for net.minecraft.client.gui.font.FontSet (host/library type; only what the mod uses).
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;

/**
 * The glyphs of one font as the host adds them. A code point with no glyph gets the missing glyph
 * (a box 5 pixels wide, advancing 6), as the game does.
 */
public class FontSet {
    private static final GlyphInfo MISSING_INFO = () -> 6.0F;
    private static final BakedGlyph EMPTY = new EmptyGlyph();

    private final Map<Integer, GlyphInfo> infos = new ConcurrentHashMap<>();
    private final Map<Integer, BakedGlyph> glyphs = new ConcurrentHashMap<>();

    public void addGlyph(int codePoint, GlyphInfo info, BakedGlyph glyph) {
        infos.put(codePoint, info);
        glyphs.put(codePoint, glyph);
    }

    public GlyphInfo m_243128_(int codePoint, boolean filterFishyGlyphs) {
        return infos.getOrDefault(codePoint, MISSING_INFO);
    }

    public BakedGlyph m_95078_(int codePoint) {
        return glyphs.getOrDefault(codePoint, EMPTY);
    }

    /** Obfuscated text: a glyph of the same width, here the glyph of the first code point that matches. */
    public BakedGlyph m_95067_(GlyphInfo info) {
        for (Map.Entry<Integer, GlyphInfo> entry : infos.entrySet()) {
            if (entry.getValue().m_7403_() == info.m_7403_()) {
                return m_95078_(entry.getKey());
            }
        }
        return EMPTY;
    }
}
