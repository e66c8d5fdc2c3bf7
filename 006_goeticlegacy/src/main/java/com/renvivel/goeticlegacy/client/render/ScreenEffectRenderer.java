/*
 * Draws the spirit-observation full-screen effect once per frame, after the level has been
 * rendered. It first advances ScreenEffectDirector's clock, then stops early unless that profile
 * is visible with positive intensity and its shader is loaded. Next, ScreenSceneCapture copies the
 * finished scene and binds the copy as the shader's Scene sampler. The handler then sets the
 * Intensity and EffectTime uniforms, draws one quad over the whole screen and puts the depth state
 * and default shader back.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class ScreenEffectRenderer {
    private ScreenEffectRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        // The clock advances before the visibility test so that a fade-out keeps progressing
        // toward zero intensity even on frames that draw nothing.
        ScreenEffectDirector.frame(System.nanoTime());
        if (ScreenEffectDirector.visibleProfile() != ScreenEffectDirector.Profile.SPIRIT_OBSERVATION
                || ScreenEffectDirector.intensity() <= 0.0F) {
            return;
        }

        var shader = ModShaders.getSpiritObservationShader();
        if (shader == null) {
            return;
        }
        // Capture has to run before bind, because bind refuses to hand over a texture unless the
        // latest capture succeeded.
        ScreenSceneCapture.captureMain();
        if (!ScreenSceneCapture.bind(shader, "Scene", shader.m_173356_("Resolution"))) {
            return;
        }

        shader.m_173356_("Intensity").m_5985_(ScreenEffectDirector.intensity());
        shader.m_173356_("EffectTime").m_5985_(ScreenEffectDirector.elapsedSeconds());

        // With depth testing and depth writes off, the scene's depth cannot reject the quad. With
        // blending off, the shader's output overwrites each pixel.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.setShader(ModShaders::getSpiritObservationShader);

        var tesselator = Tesselator.m_85913_();
        var builder = tesselator.m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        // The four corners (-1,-1), (1,-1), (-1,1) and (1,1) form two triangles of a strip.
        // Together they cover the full clip-space square, so the shader runs once per screen
        // pixel.
        builder.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        builder.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
        builder.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
        builder.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());

        shader.m_173362_();
        // Depth settings and the shader go back to the state that later rendering expects.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172808_);
    }
}
