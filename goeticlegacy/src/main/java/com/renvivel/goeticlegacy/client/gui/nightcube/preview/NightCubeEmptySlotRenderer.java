/*
 * Draws one square sprite through a custom fog shader, centred at a GUI point, and reports whether
 * it managed to draw it. The mod-bus handler loads the shader each time shaders are registered and
 * stores it in a static field. render reads that field, sets the shader's uniforms from its
 * arguments, builds a single quad in one shared static buffer and uploads it. A false result means
 * nothing was drawn, so the caller can draw a substitute.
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

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NightCubeEmptySlotRenderer {
    /**
     * One buffer is reused by every call, so a batch must never stay open between calls; the
     * finally block below enforces this.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(256);
    private static ShaderInstance shader;

    private NightCubeEmptySlotRenderer() {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // The old instance is cleared first, so a failed reload makes render return false instead
        // of using a shader from an earlier load.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nightcube_empty_fog"),
                    DefaultVertexFormat.f_85817_), loaded -> shader = loaded);
        } catch (IOException | RuntimeException failure) {
            // The failure is logged and not rethrown, so shader registration carries on and the
            // field stays null.
            LogUtils.getLogger().warn("NightCube empty-slot fog unavailable; using silhouette fallback", failure);
        }
    }

    public static boolean render(GuiGraphics graphics, ResourceLocation texture, float cx, float cy, float guiPixels,
                                 int classification, float fogFactor) {
        // A local copy lets the lambda given to setShader keep one fixed instance even if a reload
        // replaces the field.
        ShaderInstance program = shader;
        // Returns false without touching GL state when there is no shader, the buffer is already
        // mid-batch, or the size is zero, negative, NaN or infinite.
        if (program == null || BUFFER.m_85732_() || guiPixels <= 0.0f || !Float.isFinite(guiPixels)) {
            return false;
        }
        // try-with-resources closes the state object on every exit, including the return below and
        // any exception.
        try (EffectRenderState ignored = new EffectRenderState()) {
            graphics.m_280262_();
            // Blending is on and culling, depth testing and depth writes are off, so the quad
            // draws over what is already there and leaves the depth buffer unchanged.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            float fog = Mth.m_14036_(fogFactor, 0.0f, 1.0f);
            // Smoothstep the light level into a tint between 0.24 and 1.0.
            float smooth = 0.24f + 0.76f * fog * fog * (3.0f - 2.0f * fog);
            // For fog 0.5: 0.24 + 0.76 × 0.25 × 2 = 0.62. Fog 0 gives 0.24 and fog 1 gives 1.0.
            RenderSystem.setShaderColor(smooth, smooth, smooth, 1.0f);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> program);
            // FrameSize is guiPixels times this scale, so 16 GUI pixels at scale 3 become 48.
            float scale = (float) Minecraft.m_91087_().m_91268_().m_85449_();
            program.m_173356_("FrameSize").m_7971_(guiPixels * scale, guiPixels * scale);
            program.m_173356_("SpriteUV").m_5805_(0.0f, 0.0f, 1.0f, 1.0f);
            // Classification 0 uses a 96×96 source size. Every other value uses 16×16.
            program.m_173356_("SourceSize").m_7971_(
                    classification == 0 ? 96.0f : 16.0f,
                    classification == 0 ? 96.0f : 16.0f);
            // Phase is 0.48 for classification 0, 0.24 for 1, and 0 for anything else.
            program.m_173356_("GlyphPhase").m_5985_(
                    classification == 0 ? 0.48f : classification == 1 ? 0.24f : 0.0f);
            program.m_173356_("Time").m_5985_(RenderSystem.getShaderGameTime() * 1200.0f);
            // The quad spans guiPixels around the centre: with guiPixels 16 and cx 100, x runs
            // from 92 to 108.
            float half = guiPixels / 2.0f;
            Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
            BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The corners go top-left, bottom-left, bottom-right, top-right and map the full
            // texture from 0 to 1. The current pose matrix transforms each one.
            BUFFER.m_252986_(pose, cx - half, cy - half, 0.0f).m_7421_(0.0f, 0.0f).m_5752_();
            BUFFER.m_252986_(pose, cx - half, cy + half, 0.0f).m_7421_(0.0f, 1.0f).m_5752_();
            BUFFER.m_252986_(pose, cx + half, cy + half, 0.0f).m_7421_(1.0f, 1.0f).m_5752_();
            BUFFER.m_252986_(pose, cx + half, cy - half, 0.0f).m_7421_(1.0f, 0.0f).m_5752_();
            // Ending the batch here means the finally block finds it closed after a successful
            // draw.
            BufferUploader.m_231202_(BUFFER.m_231175_());
            return true;
        } finally {
            // Discard a batch left open by a failure so the shared buffer stays usable.
            if (BUFFER.m_85732_()) {
                BUFFER.m_231175_().m_231200_();
                BUFFER.m_85730_();
            }
        }
    }
}
