/*
 * Draws filled or outlined rectangles with rounded corners and a top/bottom color pair, and
 * provides ARGB color arithmetic that `Palette` uses to derive its disabled colors. Every public
 * fill and stroke method ends in `draw`. When `ModShaders` returns a shader, `draw` sets center,
 * half-size, radius, stroke and two color uniforms, then emits one padded quad under
 * `ModRenderTypes.ROUND_RECT`. Without a shader it draws square-cornered solid rectangles through
 * `GuiGraphics` and ignores the radius. The color helpers work on packed 0xAARRGGBB ints and
 * return new values.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders rounded, optionally stroked rectangles using the rounded-rect shader.
 * Falls back to plain rectangles when the shader isn't available.
 */
@OnlyIn(Dist.CLIENT)
public final class RoundedPanelRenderer {
    /**
     * Only static members are used, so no instances are created.
     */
    private RoundedPanelRenderer() {}

    public static void fill(GuiGraphics g, float x, float y, float w, float h, float radius, int colorTop, int colorBottom) {
        // In the fallback path only `colorTop` is drawn, so a two-color fill becomes a solid
        // rectangle.
        draw(g, x, y, w, h, radius, 0f, colorTop, colorBottom);
    }

    public static void fill(GuiGraphics g, float x, float y, float w, float h, float radius, int color) {
        draw(g, x, y, w, h, radius, 0f, color, color);
    }

    /** Stroke only, with a top-to-bottom color gradient. */
    public static void stroke(GuiGraphics g, float x, float y, float w, float h, float radius,
            float strokeWidth, int colorTop, int colorBottom) {
        // A negative width is raised to 0, and the fallback path treats a stroke of 0 as a fill,
        // drawing a solid rectangle.
        draw(g, x, y, w, h, radius, Math.max(0f, strokeWidth), colorTop, colorBottom);
    }

    /** Fill interior + border; a fully transparent fill or a zero stroke is skipped. */
    public static void fillAndStroke(GuiGraphics g, float x, float y, float w, float h, float radius,
            float strokeWidth, int fillColor, int strokeTop, int strokeBottom) {
        // The fill is drawn first so the stroke lands on top of it; `>>> 24` reads alpha without
        // sign extension.
        if ((fillColor >>> 24) != 0) fill(g, x, y, w, h, radius, fillColor);
        if (strokeWidth > 0f) stroke(g, x, y, w, h, radius, strokeWidth, strokeTop, strokeBottom);
    }

    private static void draw(GuiGraphics g, float x, float y, float w, float h, float radius,
            float stroke, int colorTop, int colorBottom) {
        ShaderInstance shader = ModShaders.getRoundRectShader();
        if (shader == null) {
            // Edges are rounded from x + w and y + h rather than from w and h: x = 0.6 with w =
            // 1.0 covers pixels 1 to 2.
            int ix = Math.round(x), iy = Math.round(y);
            int ix2 = Math.round(x + w), iy2 = Math.round(y + h);
            if (w <= 0f || h <= 0f) return; // nothing to draw
            if (stroke <= 0f) {
                g.m_280509_(ix, iy, ix2, iy2, colorTop);
            } else {
                // The border is at least 1 px thick: a stroke of 0.4 rounds to 0 and is raised to
                // 1, while 2.6 gives 3.
                int t = Math.max(1, Math.round(stroke));
                // Top and left bars use `colorTop`, bottom and right bars use `colorBottom`. Where
                // bars overlap the later one wins, so the bottom-left corner ends up `colorTop`
                // and the top-right corner `colorBottom`.
                g.m_280509_(ix, iy, ix2, iy + t, colorTop);
                g.m_280509_(ix, iy2 - t, ix2, iy2, colorBottom);
                g.m_280509_(ix, iy, ix + t, iy2, colorTop);
                g.m_280509_(ix2 - t, iy, ix2, iy2, colorBottom);
            }
            return;
        }

        if (w <= 0f || h <= 0f) return; // nothing to draw

        g.m_280262_();
        RenderType renderType = ModRenderTypes.ROUND_RECT;
        // This setup call is paired with `m_110188_()` after the upload, and no return sits
        // between them.
        renderType.m_110185_();

        // The quad extends past the rectangle on every side by `max(1, stroke) + 1`: a stroke of 0
        // gives 2 px, a stroke of 3 gives 4 px.
        float pad = Math.max(1f, stroke) + 1f;
        float x0 = x - pad, y0 = y - pad, x1 = x + w + pad, y1 = y + h + pad;
        float cx = x + w / 2f, cy = y + h / 2f, hw = w / 2f, hh = h / 2f;

        ModShaders.roundRectCenter.m_7971_(cx, cy);
        ModShaders.roundRectHalfSize.m_7971_(hw, hh);
        // The radius is clamped to 0..the smaller half-side: a 40×10 rectangle with radius 8 uses
        // 5, and a negative radius uses 0.
        ModShaders.roundRectRadius.m_5985_(Math.max(0f, Math.min(radius, Math.min(hw, hh))));
        ModShaders.roundRectStroke.m_5985_(stroke);
        setColor(ModShaders.roundRectColorTop, colorTop);
        setColor(ModShaders.roundRectColorBottom, colorBottom);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Corners go in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0), and each vertex writes its x
        // and y twice.
        buffer.m_5483_(x0, y0, 0.0).m_7421_(x0, y0).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_5483_(x0, y1, 0.0).m_7421_(x0, y1).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_5483_(x1, y1, 0.0).m_7421_(x1, y1).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_5483_(x1, y0, 0.0).m_7421_(x1, y0).m_6122_(255, 255, 255, 255).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        renderType.m_110188_();
        // Depth test, depth mask and depth function are set explicitly after the render type's
        // state is cleared.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515);
    }

    private static void setColor(AbstractUniform uniform, int argb) {
        // Unpacks 0xAARRGGBB into RGBA floats in 0..1 with alpha last: 0x80FF0000 gives (1, 0, 0,
        // 128/255).
        uniform.m_5805_(
            ((argb >> 16) & 0xFF) / 255f,
            ((argb >> 8) & 0xFF) / 255f,
            (argb & 0xFF) / 255f,
            ((argb >>> 24) & 0xFF) / 255f);
    }

    /** Lightens an ARGB color toward white by {@code amount} (0..1). */
    public static int lighten(int color, float amount) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Each channel moves the given fraction of its distance to 255: r = 100 at 0.5 gives 100 +
        // 155 × 0.5 = 177.5, which rounds to 178. Alpha is kept.
        r = Math.min(255, Math.round(r + (255 - r) * amount));
        g = Math.min(255, Math.round(g + (255 - g) * amount));
        b = Math.min(255, Math.round(b + (255 - b) * amount));
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Linear interpolation between two ARGB colors, including alpha. */
    public static int blend(int from, int to, float amount) {
        // `amount` is clamped so the result never leaves the range between the two colors. Each
        // channel is from + (to − from) × t, so 0x40 to 0xC0 at 0.5 gives 0x80; `>>>` avoids sign
        // extension on alpha.
        float t = Math.max(0f, Math.min(1f, amount));
        int a = Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Replaces an ARGB color's alpha, keeping its RGB channels. */
    public static int withAlpha(int color, int alpha) {
        // Alpha is masked to 8 bits, so 300 becomes 44 instead of spilling into other bits.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Converts an ARGB color toward its luminance and preserves its alpha. */
    public static int desaturate(int color, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Luma weights red, green and blue by 0.299, 0.587 and 0.114; t = 1 gives a pure gray of
        // that luma and t = 0 returns the input channels.
        int luma = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
        r = Math.round(r + (luma - r) * t);
        g = Math.round(g + (luma - g) * t);
        b = Math.round(b + (luma - b) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Dims a color toward black and desaturates it for disabled states. */
    public static int disabled(int color, float brightness, float saturation) {
        // The blend target is black with the color's own alpha, so only RGB darkens: brightness
        // 0.8 moves 20% toward black. The `saturation` argument is then used as the desaturation
        // amount, so 0.55 moves each channel 55% toward gray.
        int dimmed = blend(color, (color & 0xFF000000), 1f - brightness);
        return desaturate(dimmed, saturation);
    }

    /** Scales an ARGB color's alpha without altering its RGB channels. */
    public static int scaleAlpha(int color, float factor) {
        // `factor` is clamped to 0..1: alpha 200 at 0.5 becomes 100, and a factor above 1 leaves
        // alpha unchanged.
        int a = Math.round(((color >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return withAlpha(color, a);
    }
}
