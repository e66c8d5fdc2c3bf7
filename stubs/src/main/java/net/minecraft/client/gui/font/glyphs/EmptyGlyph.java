// Stand-in for net.minecraft.client.gui.font.glyphs.EmptyGlyph (host/library type; only what the mod uses).
package net.minecraft.client.gui.font.glyphs;

/** A glyph that draws nothing (whitespace). */
public class EmptyGlyph extends BakedGlyph {
    public EmptyGlyph() {
        super(null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }
}
