// Stand-in for net.minecraft.client.gui.font.GlyphRenderTypes (host/library type; only what the mod uses).
package net.minecraft.client.gui.font;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;

/** The render types a glyph is drawn with, one per display mode. */
public record GlyphRenderTypes(RenderType normal, RenderType seeThrough, RenderType polygonOffset) {
    public RenderType select(Font.DisplayMode mode) {
        return switch (mode) {
            case NORMAL -> normal;
            case SEE_THROUGH -> seeThrough;
            case POLYGON_OFFSET -> polygonOffset;
        };
    }
}
