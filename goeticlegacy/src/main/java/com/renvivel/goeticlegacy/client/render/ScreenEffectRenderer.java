/*
 * Draws the spirit-observation screen effect as one fullscreen pass after the level has rendered.
 * Each frame it first ticks ScreenEffectDirector with the nanosecond clock. Then, only when the
 * visible profile is SPIRIT_OBSERVATION with positive intensity and the shader exists, it copies
 * the main render target through ScreenSceneCapture, binds that copy as the shader's Scene sampler
 * and draws a quad over the whole screen. Any failed step returns before drawing.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class ScreenEffectRenderer {
    private ScreenEffectRenderer() { }

    /**
     * LOW priority makes this handler run after handlers of higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // The director is ticked before the visibility check, so its clock and intensity keep
        // changing even while the effect is hidden.
        ScreenEffectDirector.frame(System.nanoTime());
        if (ScreenEffectDirector.visibleProfile() != ScreenEffectDirector.Profile.SPIRIT_OBSERVATION
        || ScreenEffectDirector.intensity() <= 0.0F) return;

        ShaderInstance shader = ModShaders.getSpiritObservationShader();
        if (shader == null) return;
        // This calls capture directly instead of captureIfRequested, so a fresh copy is taken on
        // every frame that draws, whatever the demand window says.
        ScreenSceneCapture.capture(Minecraft.m_91087_().m_91385_());
        // bind fails when the copy was skipped, disabled or of a different size. On success the
        // Resolution uniform gets the copy's pixel size.
        if (!ScreenSceneCapture.bind(shader, "Scene", shader.m_173356_("Resolution"))) return;
        shader.m_173356_("Intensity").m_5985_(ScreenEffectDirector.intensity());
        shader.m_173356_("EffectTime").m_5985_(ScreenEffectDirector.elapsedSeconds());

        // Fullscreen quad in clip space
        try (EffectRenderState ignored = new EffectRenderState()) {
            // With depth testing and depth writes off, the quad is never hidden by the scene and
            // leaves its depth untouched. With blending off, the shader output replaces the
            // pixels.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.setShader(ModShaders::getSpiritObservationShader);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            // The corners sit at clip-space ±1 in strip order (lower-left, lower-right,
            // upper-left, upper-right), forming two triangles that cover the viewport.
            builder.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
            builder.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
            builder.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
            builder.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
            BufferUploader.m_231202_(builder.m_231175_());
            shader.m_173362_();
        }
    }
}
