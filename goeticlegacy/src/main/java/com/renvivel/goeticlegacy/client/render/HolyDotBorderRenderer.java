/*
 * Draws one shader-driven quad that frames the HUD armor icons. It encodes each icon as full or
 * half in a bit mask and sizes the quad from the icon count. It also feeds the shader timing, a
 * breathing alpha, HolyDotOverlay's flash values, and a glyph texture on sampler 1.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.gui.overlay.HolyDotOverlay;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class HolyDotBorderRenderer {

    private static final float ICON_SPACING = 8.0f;
    private static final float ICON_SIZE = 9.0f;
    private static final float PADDING = 3.0f;
    /**
     * One icon stands for two armor points. Armor 25 gives (25+1)/2 = 13 icons, capped to 10.
     */
    private static final int MAX_ICONS = 10;

    private static final ResourceLocation COSMIC_GLYPHS = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/gui/hud/holy_armor_cosmic_glyphs.png");

    private HolyDotBorderRenderer() {}

    public static void render(GuiGraphics graphics, int armorLeft, int armorTop, int armorValue) {
        if (armorValue <= 0) return;

        ShaderInstance shader = ModShaders.getHolyDotBorderShader();
        if (shader == null) return;

        int valid = Math.min((armorValue + 1) / 2, MAX_ICONS);
        if (valid <= 0) return;

        // Two bits per icon: 2 = full, 1 = half
        int mask = 0;
        // Icon k covers points 2k+1 and 2k+2 and is full when armor exceeds 2k+1. For armor 5 the
        // icons are 2,2,1, so the mask is 2 | 2<<2 | 1<<4 = 26.
        for (int k = 0; k < valid; k++) {
            int i = k * 2 + 1;
            int state = (i < armorValue) ? 2 : 1;
            mask |= (state << (k * 2));
        }

        // The width spans the icon run plus padding on both sides: 3 icons give 2*8 + 9 + 6 = 31.
        float w = (valid - 1) * ICON_SPACING + ICON_SIZE + PADDING * 2.0f;
        float h = 15.0f;

        float x0 = armorLeft - PADDING;
        float y0 = armorTop - PADDING;
        float x1 = x0 + w;
        float y1 = y0 + h;

        Minecraft mc = Minecraft.m_91087_();
        // Player tick count plus partial tick gives a smooth clock; with no player, only the
        // partial tick counts.
        float ticks = (mc.f_91074_ != null ? mc.f_91074_.f_19797_ : 0) + mc.m_91296_();

        // Breathing: oscillates between 0.80 and 0.96 alpha
        float breath = 0.88f + (float) Math.sin(ticks * 0.055f) * 0.08f;

        float partialTick = mc.m_91296_();
        float flash = HolyDotOverlay.getFlashStrength(partialTick);

        set(shader, "BorderSize", w, h);
        set(shader, "EffectAlpha", breath);
        set(shader, "ValidCount", valid);
        set(shader, "IconMask", mask);
        set(shader, "EffectTime", ticks / 20.0f);
        set(shader, "PendingRatio", HolyDotOverlay.getPendingRatio());
        set(shader, "Overload", HolyDotOverlay.getOverload());
        set(shader, "FlashStrength", flash);
        set(shader, "FlashProgress", HolyDotOverlay.getFlashProgress(partialTick));

        RenderSystem.setShaderTexture(1, COSMIC_GLYPHS);
        shader.m_173350_("Sampler1", mc.m_91097_().m_118506_(COSMIC_GLYPHS));

        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(ModRenderTypes.holyDotBorder());

        // Each corner's first two colour components are 0 or 1, marking its place in the quad.
        // Positions go through the current GUI pose matrix.
        consumer.m_252986_(matrix, x0, y0, 0.0f).m_85950_(0.0f, 0.0f, 0.0f, 1.0f).m_5752_();
        consumer.m_252986_(matrix, x0, y1, 0.0f).m_85950_(0.0f, 1.0f, 0.0f, 1.0f).m_5752_();
        consumer.m_252986_(matrix, x1, y1, 0.0f).m_85950_(1.0f, 1.0f, 0.0f, 1.0f).m_5752_();
        consumer.m_252986_(matrix, x1, y0, 0.0f).m_85950_(1.0f, 0.0f, 0.0f, 1.0f).m_5752_();

        // Flushes the buffered GUI draws while the uniforms and sampler set above are in effect.
        graphics.m_280262_();
    }

    /**
     * Missing uniforms are skipped silently. Int arguments such as the mask widen to float here;
     * ten icons at two bits need 20 bits, within float's exact 24-bit integer range.
     */
    private static void set(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_5985_(value);
    }

    private static void set(ShaderInstance shader, String name, float x, float y) {
        Uniform uniform = shader.m_173348_(name);
        if (uniform != null) uniform.m_7971_(x, y);
    }
}
