// Stand-in for net.minecraft.client.gui.font.glyphs.EmptyGlyph (host/library type; only what the mod uses).
package net.minecraft.client.gui.font.glyphs;

public class EmptyGlyph {
}
