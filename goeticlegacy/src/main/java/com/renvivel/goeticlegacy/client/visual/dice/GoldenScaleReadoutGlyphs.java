/*
 * Draws numeric readouts made of digits, "." and "%" as textured quads from a 4-by-3 glyph atlas,
 * and measures them in the same units. width and draw use the same advances, so a measured string
 * matches the span draw covers; each glyph is a quad as wide as its advance and 8 units tall, laid
 * out left to right.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class GoldenScaleReadoutGlyphs
{
    static final int LINE_HEIGHT = 9;
    private static final String GLYPHS = "0123456789.%";
    private static final int COLUMNS = 4;
    private static final int CELL = 16;
    /**
     * 12 glyphs over 4 columns give 3 rows, so the atlas is 48 texels tall.
     */
    private static final int ROWS = "0123456789.%".length() / COLUMNS;
    /**
     * A 6-unit glyph samples 12 texels of its 16-texel cell.
     */
    private static final int TEXELS_PER_UNIT = 2;
    // Half-unit offset applied to each glyph quad's top-left corner.
    private static final float EDGE = 0.5F;
    private static final ResourceLocation ATLAS =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/visual/golden_scale/readouts.png");

    private GoldenScaleReadoutGlyphs()
    {
    }

    private static int advance(char c)
    {
        return c == '.' ? 2 : 6;
    }

    /**
     * For example "12.5%" is 6+6+2+6+6 = 26; a single unsupported character makes the result 0.
     */
    static int width(String value)
    {
        int width = 0;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (GLYPHS.indexOf(c) < 0)
            {
                return 0;
            }
            width += advance(c);
        }
        return width;
    }

    static void draw(
        String value, float x, float y, int color, Matrix4f pose, MultiBufferSource buffers)
    {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110497_(ATLAS));
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            int index = GLYPHS.indexOf(c);
            int w = advance(c);
            // For '%' (index 11): column 3, row 2, so u = 48 and v = 32, giving u 0.75–0.9375 and
            // v 0.667–1.0.
            int u = index % COLUMNS * CELL;
            int v = index / COLUMNS * CELL;
            float u0 = u / 64F;
            float u1 = (u + w * TEXELS_PER_UNIT) / 64F;
            float v0 = (float) v / (ROWS * CELL);
            float v1 = (float) (v + CELL) / (ROWS * CELL);
            float l = x - EDGE;
            float r = l + w;
            float t = y - EDGE;
            float b = t + 8;
            // Corners run top-left, bottom-left, bottom-right, top-right.
            vertex(consumer, pose, l, t, color, u0, v0);
            vertex(consumer, pose, l, b, color, u0, v1);
            vertex(consumer, pose, r, b, color, u1, v1);
            vertex(consumer, pose, r, t, color, u1, v0);
            x += w;
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, int color,
        float u, float v)
    {
        // Alpha is always written as 255, whatever the top byte of color holds.
        consumer.m_252986_(pose, x, y, 0)
            .m_6122_(color >>> 16 & 255, color >>> 8 & 255, color & 255, 255)
            .m_7421_(u, v)
            .m_85969_(15728880)
            .m_5752_();
    }
}
