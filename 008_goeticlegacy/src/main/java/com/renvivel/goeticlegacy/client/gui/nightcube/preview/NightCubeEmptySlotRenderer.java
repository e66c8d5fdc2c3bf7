/*
 * Draws a square, smoke-textured image for an empty slot through a custom shader that is loaded
 * when shaders register. registerShaders stores the compiled shader in a static field, and render
 * reads that field once per call. If compilation failed, render draws nothing and returns false,
 * so the caller can draw something else. Every call shares one static vertex builder, and a call
 * that finds it still mid-build is refused.
 */
package com.renvivel.goeticlegacy.client.gui.nightcube.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NightCubeEmptySlotRenderer {
    /**
     * Shared by every call. The finally block in render leaves it idle so the next call passes the
     * entry check.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(256);
    private static final ResourceLocation SCROLL_SMOKE =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/gui/curio_scroll_smoke.png");
    private static ShaderInstance shader;

    private NightCubeEmptySlotRenderer() {
    }

    @SubscribeEvent
    public static void registerShaders(final RegisterShadersEvent event) {
        // Cleared first so a failed reload leaves no stale shader from the previous load, and
        // render then returns false.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nightcube_empty_fog"), DefaultVertexFormat.f_85817_), instance -> shader = instance);
        } catch (final IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("NightCube empty-slot fog unavailable; using silhouette fallback", exception);
        }
    }

    public static boolean render(final GuiGraphics graphics, final ResourceLocation texture, final float centerX,
            final float centerY, final float size, final int kind, final float tooltip) {
        final ShaderInstance currentShader = shader;
        // Returns false before changing any render state when there is no shader, the shared
        // builder is still mid-build, or size is zero, negative, NaN or infinite.
        if (currentShader == null || BUFFER.m_85732_() || size <= 0.0F || !Float.isFinite(size)) {
            return false;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            final float brightness = Mth.m_14036_(tooltip, 0.0F, 1.0F);
            // A smoothstep of the clamped tooltip value, mapped into 0.24..1. Tooltip 0 gives
            // 0.24, 0.5 gives 0.24 + 0.76 × 0.5 = 0.62, and 1 gives full brightness.
            final float tooltipDarkening = 0.24F + 0.76F * brightness * brightness * (3.0F - 2.0F * brightness);
            RenderSystem.setShaderColor(tooltipDarkening, tooltipDarkening, tooltipDarkening, 1.0F);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShaderTexture(1, SCROLL_SMOKE);
            RenderSystem.setShader(() -> currentShader);
            final float scale = (float) Minecraft.m_91087_().m_91268_().m_85449_();
            // The frame size is in window pixels: a size of 16 at a scale factor of 3 gives 48 ×
            // 48.
            currentShader.m_173356_("FrameSize").m_7971_(size * scale, size * scale);
            currentShader.m_173356_("SpriteUV").m_5805_(0.0F, 0.0F, 1.0F, 1.0F);
            // Kind 0 uses a 96-pixel source and glyph phase 0.48, kind 1 uses 16 pixels and 0.24,
            // and any other kind uses 16 pixels and 0.
            currentShader.m_173356_("SourceSize").m_7971_(kind == 0 ? 96.0F : 16.0F, kind == 0 ? 96.0F : 16.0F);
            currentShader.m_173356_("GlyphPhase").m_5985_(kind == 0 ? 0.48F : kind == 1 ? 0.24F : 0.0F);
            currentShader.m_173356_("Time").m_5985_(RenderSystem.getShaderGameTime() * 1_200.0F);
            final float half = size / 2.0F;
            final Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
            BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The corners go top-left, bottom-left, bottom-right, top-right around the centre,
            // each paired with the matching texture corner, so the whole 0..1 texture fills the
            // square.
            BUFFER.m_252986_(matrix, centerX - half, centerY - half, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
            BUFFER.m_252986_(matrix, centerX - half, centerY + half, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
            BUFFER.m_252986_(matrix, centerX + half, centerY + half, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
            BUFFER.m_252986_(matrix, centerX + half, centerY - half, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
            BufferUploader.m_231202_(BUFFER.m_231175_());
        } finally {
            // Reached when an exception left the builder mid-build before upload. Ending and
            // discarding it here keeps later calls from being refused at the entry check.
            if (BUFFER.m_85732_()) {
                BUFFER.m_231175_().m_231200_();
                BUFFER.m_85730_();
            }
        }
        return true;
    }
}
