// Stand-in for net.minecraft.client.gui.font.GlyphRenderTypes (host/library type; only what the mod uses).
package net.minecraft.client.gui.font;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;

/** The render types a glyph is drawn with, one per display mode. */
public class GlyphRenderTypes {
    private final RenderType normal;
    private final RenderType seeThrough;
    private final RenderType polygonOffset;

    public GlyphRenderTypes(RenderType normal, RenderType seeThrough, RenderType polygonOffset) {
        this.normal = normal;
        this.seeThrough = seeThrough;
        this.polygonOffset = polygonOffset;
    }

    public RenderType select(Font.DisplayMode mode) {
        return switch (mode) {
            case NORMAL -> normal;
            case SEE_THROUGH -> seeThrough;
            case POLYGON_OFFSET -> polygonOffset;
        };
    }
}
