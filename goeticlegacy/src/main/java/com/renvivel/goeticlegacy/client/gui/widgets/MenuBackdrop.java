/*
 * Draws two shader effects for menus: a border-colored glow quad reaching 4 px past a panel, and a
 * starfield quad filling an area. Each method returns at once when its shader is null. Otherwise
 * it applies the render type's state and sets uniforms from the rectangle, palette colors and
 * alpha. It then uploads one quad, undoes the render type's state and resets depth settings
 * through restoreGuiState.
 */
package com.renvivel.goeticlegacy.client.gui.widgets;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MenuBackdrop {
    private MenuBackdrop() {
    }

    public static void drawPanelGlow(GuiGraphics graphics, Palette p,
                                     float x, float y, float w, float h, int alpha) {
        ShaderInstance shader = ModShaders.getPanelGlowShader();
        if (shader == null) {
            return;
        }
        graphics.m_280262_();
        RenderType rt = ModRenderTypes.PANEL_GLOW;
        rt.m_110185_();
        float gw = 4.0F;
        // The shader gets the panel's center and half-size, with corner radius 8 and width gw. The
        // quad below spans the panel grown by gw = 4 on every side, so the effect can reach
        // outside the panel.
        ModShaders.panelGlowCenter.m_7971_(x + w / 2.0F, y + h / 2.0F);
        ModShaders.panelGlowHalfSize.m_7971_(w / 2.0F, h / 2.0F);
        ModShaders.panelGlowRadius.m_5985_(8.0F);
        ModShaders.panelGlowWidth.m_5985_(gw);
        // Alpha 0..255 maps to at most 0.30 opacity. Alpha 255 gives 0.30, alpha 128 gives about
        // 0.15, and negative input is held at 0.
        float glowAlpha = Math.max(0.0F, (alpha / 255.0F) * 0.30F);
        // Only the border's red, green and blue bytes are used; its own alpha byte is ignored.
        ModShaders.panelGlowColor.m_5805_(
                ((p.border >> 16) & 0xFF) / 255.0F,
                ((p.border >> 8) & 0xFF) / 255.0F,
                (p.border & 0xFF) / 255.0F,
                glowAlpha);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Texture coordinates repeat the screen position, so the shader receives pixel coordinates
        // rather than 0..1 values. Vertex color is fixed at opaque white.
        builder.m_5483_(x - gw, y - gw, 0.0D).m_7421_(x - gw, y - gw).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x - gw, y + h + gw, 0.0D).m_7421_(x - gw, y + h + gw).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x + w + gw, y + h + gw, 0.0D).m_7421_(x + w + gw, y + h + gw).m_6122_(255, 255, 255, 255).m_5752_();
        builder.m_5483_(x + w + gw, y - gw, 0.0D).m_7421_(x + w + gw, y - gw).m_6122_(255, 255, 255, 255).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        rt.m_110188_();
        restoreGuiState();
    }

    public static void drawStarfield(GuiGraphics graphics, Palette p,
                                     float x, float y, float w, float h, int alpha,
                                     float partialTick) {
        ShaderInstance shader = ModShaders.getMenuStarfieldShader();
        if (shader == null) {
            return;
        }
        graphics.m_280262_();
        RenderType rt = ModRenderTypes.MENU_STARFIELD;
        rt.m_110185_();
        float seconds = 0.0F;
        Minecraft mc = Minecraft.m_91087_();
        // Time stays 0 while mc.f_91073_ is null. Otherwise it is the m_46467_ value plus
        // partialTick, divided by 20, so 200 and 0.5 give 10.025.
        if (mc.f_91073_ != null) {
            seconds = (mc.f_91073_.m_46467_() + partialTick) / 20.0F;
        }
        ModShaders.menuStarfieldOrigin.m_7971_(x, y);
        ModShaders.menuStarfieldSize.m_7971_(w, h);
        // Starfield opacity tops out at 0.45 for alpha 255.
        ModShaders.menuStarfieldAlpha.m_5985_(Math.max(0.0F, (alpha / 255.0F) * 0.45F));
        ModShaders.menuStarfieldTime.m_5985_(seconds);
        ModShaders.menuStarfieldColorA.m_5889_(
                ((p.starA >> 16) & 0xFF) / 255.0F,
                ((p.starA >> 8) & 0xFF) / 255.0F,
                (p.starA & 0xFF) / 255.0F);
        ModShaders.menuStarfieldColorB.m_5889_(
                ((p.starB >> 16) & 0xFF) / 255.0F,
                ((p.starB >> 8) & 0xFF) / 255.0F,
                (p.starB & 0xFF) / 255.0F);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // This quad carries positions only and covers exactly the given rectangle, with no margin.
        builder.m_5483_(x, y, 0.0D).m_5752_();
        builder.m_5483_(x, y + h, 0.0D).m_5752_();
        builder.m_5483_(x + w, y + h, 0.0D).m_5752_();
        builder.m_5483_(x + w, y, 0.0D).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        rt.m_110188_();
        restoreGuiState();
    }

    private static void restoreGuiState() {
        // After each shader draw, depth testing and depth writes are turned back on and the
        // comparison is set to 515, OpenGL's LEQUAL, so later GUI drawing starts from those
        // settings.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515);
    }
}
