// Stand-in for net.minecraft.client.gui.font.glyphs.BakedGlyph (host/library type; only what the mod uses).
package net.minecraft.client.gui.font.glyphs;

public class BakedGlyph {
    public static class Effect {
    }
}
