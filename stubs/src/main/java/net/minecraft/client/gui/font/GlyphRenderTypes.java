// Stand-in for net.minecraft.client.gui.font.GlyphRenderTypes (host/library type; only what the mod uses).
package net.minecraft.client.gui.font;

public class GlyphRenderTypes {
}
