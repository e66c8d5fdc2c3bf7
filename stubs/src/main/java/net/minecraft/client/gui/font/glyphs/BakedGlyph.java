// Stand-in for net.minecraft.client.gui.font.glyphs.BakedGlyph (host/library type; only what the mod uses).
package net.minecraft.client.gui.font.glyphs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.renderer.RenderType;

/** A glyph placed on a font texture: its render types and texture/quad bounds. */
public class BakedGlyph {
    private final GlyphRenderTypes renderTypes;
    private final float u0, u1, v0, v1, left, right, up, down;

    public BakedGlyph(GlyphRenderTypes renderTypes, float u0, float u1, float v0, float v1, float left, float right,
                      float up, float down) {
        this.renderTypes = renderTypes;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    public RenderType m_181387_(Font.DisplayMode mode) {
        return renderTypes == null ? null : renderTypes.select(mode);
    }

    /** A solid rectangle drawn with text (underline, strikethrough). */
    public static class Effect {
        protected final float x0, y0, x1, y1, depth, r, g, b, a;

        public Effect(float x0, float y0, float x1, float y1, float depth, float r, float g, float b, float a) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.depth = depth;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }
}
