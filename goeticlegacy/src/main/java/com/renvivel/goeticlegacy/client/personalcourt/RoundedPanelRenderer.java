/*
 * Draws rounded rectangles in GUI space by sending one padded quad to a rounded-rect shader that
 * shapes it from uniforms. Every public fill and stroke variant goes through draw, which writes
 * the uniforms held statically in ModShaders, so each draw overwrites the values left by the
 * previous one. A stroke width of zero gives a filled shape and a positive width an outline. The
 * remaining static helpers do arithmetic on packed ARGB ints: lightening toward white, per-channel
 * blending and replacing alpha.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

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

import org.lwjgl.opengl.GL11;

/**
 * Helpers for drawing rounded rectangles with the
 * {@link ModShaders#getRoundRectShader() rounded-rect shader}.
 */
@OnlyIn(Dist.CLIENT)
public final class RoundedPanelRenderer {
    private RoundedPanelRenderer() {
    }

    /** Fills a rounded rect with a vertical gradient from {@code colorTop} to {@code colorBottom}. */
    public static void fill(GuiGraphics guiGraphics, float x, float y, float w, float h, float radius, int colorTop, int colorBottom) {
        draw(guiGraphics, x, y, w, h, radius, 0.0F, colorTop, colorBottom);
    }

    /** Fills a rounded rect with a solid color. */
    public static void fill(GuiGraphics guiGraphics, float x, float y, float w, float h, float radius, int color) {
        draw(guiGraphics, x, y, w, h, radius, 0.0F, color, color);
    }

    /** Draws only the outline (ring) of a rounded rect with a vertical gradient. */
    public static void stroke(GuiGraphics guiGraphics, float x, float y, float w, float h, float radius, float strokeWidth, int colorTop, int colorBottom) {
        // A negative width is clamped to zero, which draw handles exactly as fill does.
        draw(guiGraphics, x, y, w, h, radius, Math.max(0.0F, strokeWidth), colorTop, colorBottom);
    }

    /** Fills a rounded rect, then strokes its outline on top. */
    public static void fillAndStroke(GuiGraphics guiGraphics, float x, float y, float w, float h, float radius, float strokeWidth,
                                     int fillColor, int strokeColorTop, int strokeColorBottom) {
        // The fill is skipped when the alpha byte is zero, e.g. 0x00FFFFFF, and the stroke is
        // drawn second so it sits over the fill.
        if ((fillColor >>> 24) != 0) {
            fill(guiGraphics, x, y, w, h, radius, fillColor);
        }
        if (strokeWidth > 0.0F) {
            stroke(guiGraphics, x, y, w, h, radius, strokeWidth, strokeColorTop, strokeColorBottom);
        }
    }

    private static void draw(GuiGraphics guiGraphics, float x, float y, float w, float h, float radius, float stroke,
                             int colorTop, int colorBottom) {
        ShaderInstance shader = ModShaders.getRoundRectShader();
        if (shader == null) {
            return;
        }
        // Zero or negative sizes return before any render state or uniform changes.
        if (w <= 0.0F || h <= 0.0F) {
            return;
        }

        guiGraphics.m_280262_();

        RenderType rt = ModRenderTypes.ROUND_RECT;
        // Paired with the render type's call after the upload, bracketing the draw.
        rt.m_110185_();

        // Expand the quad past the shape edge by the stroke width (at least 1) plus one pixel.
        float pad = Math.max(1.0F, stroke) + 1.0F;
        // For x=10, y=20, w=100, h=40 and stroke 0, pad is 2 and the quad spans (8,18) to
        // (112,62).
        float x0 = x - pad;
        float y0 = y - pad;
        float x1 = x + w + pad;
        float y1 = y + h + pad;

        float halfW = w / 2.0F;
        float halfH = h / 2.0F;
        // Center and half size describe the unpadded shape; the radius is clamped into
        // 0..min(halfW, halfH), so w=100, h=40 with radius 30 sends 20.
        ModShaders.roundRectCenter.m_7971_(x + halfW, y + halfH);
        ModShaders.roundRectHalfSize.m_7971_(halfW, halfH);
        float maxRadius = Math.min(halfW, halfH);
        ModShaders.roundRectRadius.m_5985_(Math.max(0.0F, Math.min(radius, maxRadius)));
        ModShaders.roundRectStroke.m_5985_(stroke);
        setColor(ModShaders.roundRectColorTop, colorTop);
        setColor(ModShaders.roundRectColorBottom, colorBottom);

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Texture coordinates repeat the position so the shader gets GUI coordinates in the same
        // space as the center uniform; vertex color is opaque white, leaving color to the gradient
        // uniforms.
        builder.m_5483_(x0, y0, 0.0).m_7421_(x0, y0).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x0, y1, 0.0).m_7421_(x0, y1).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x1, y1, 0.0).m_7421_(x1, y1).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x1, y0, 0.0).m_7421_(x1, y0).m_6122_(255, 255, 255, 255).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());

        rt.m_110188_();

        // Depth test, depth writes and LEQUAL are set after every draw regardless of the state
        // before the call.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /**
     * Sends r, g, b, a each scaled to 0..1: 0x80FF0000 becomes (1, 0, 0, 128/255).
     */
    private static void setColor(AbstractUniform uniform, int argb) {
        uniform.m_5805_(
                ((argb >> 16) & 0xFF) / 255.0F,
                ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                ((argb >>> 24) & 0xFF) / 255.0F);
    }

    /** Mixes {@code color} toward white by {@code amount} (0..1), preserving alpha. */
    public static int lighten(int color, float amount) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Each channel moves (255 - c) * amount toward 255, capped at 255: channel 0x40 with
        // amount 0.5 gives 64 + 95.5, rounded to 160 (0xA0).
        r = Math.min(255, Math.round(r + (255 - r) * amount));
        g = Math.min(255, Math.round(g + (255 - g) * amount));
        b = Math.min(255, Math.round(b + (255 - b) * amount));
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Linearly blends two ARGB colors by {@code amount} (0 = {@code from}, 1 = {@code to}), per channel. */
    public static int blend(int from, int to, float amount) {
        // amount is clamped to 0..1 and alpha is blended like the colors: from 0xFF000000 to
        // 0xFFFFFFFF at 0.25 each color channel is 63.75, rounded to 64.
        float t = Math.max(0.0F, Math.min(1.0F, amount));
        int a = Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Returns {@code color} with its alpha replaced by {@code alpha} (0..255). */
    public static int withAlpha(int color, int alpha) {
        // Only the low eight bits of alpha are kept, so 300 becomes 44.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
