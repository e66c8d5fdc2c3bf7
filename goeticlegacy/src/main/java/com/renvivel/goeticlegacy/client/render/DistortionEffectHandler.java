/*
 * Shows a timed full-screen distortion that fades in, holds and fades out after each call to
 * trigger. The shared static state is the active flag, the start time and the three phase lengths.
 * Each frame, after the level has been drawn, onRenderLevelStage turns the elapsed time into an
 * alpha. It then copies the screen into ScreenSceneCapture, binds that copy to the distortion
 * shader and draws one quad over the whole view. When the last phase ends, the flag is cleared and
 * drawing stops until trigger runs again.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.ClientSetup;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DistortionEffectHandler {

    private DistortionEffectHandler() {}

    /**
     * Shared only between trigger and the render callback, and both are expected to run on the
     * client render thread.
     */
    private static boolean active = false;
    private static long startTime = 0;

    // Default durations (ms)
    private static final long DEFAULT_FADE_IN = 800;
    private static final long DEFAULT_HOLD = 7200;
    private static final long DEFAULT_FADE_OUT = 2000;

    // Current effect durations
    private static long curFadeIn = DEFAULT_FADE_IN;
    private static long curHold = DEFAULT_HOLD;
    private static long curFadeOut = DEFAULT_FADE_OUT;

    public static void trigger() {
        trigger(DEFAULT_FADE_IN, DEFAULT_HOLD, DEFAULT_FADE_OUT);
    }

    /**
     * Calling this while an effect is running restarts it from zero alpha with the new phase
     * lengths.
     */
    public static void trigger(long fadeInMs, long holdMs, long fadeOutMs) {
        active = true;
        startTime = System.currentTimeMillis();
        curFadeIn = fadeInMs;
        curHold = holdMs;
        curFadeOut = fadeOutMs;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The handler receives every stage, and this check keeps drawing to one pass per frame,
        // after the level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!active) return;

        long elapsed = System.currentTimeMillis() - startTime;
        float alpha;

        // With the defaults (800, 7200, 2000), elapsed 400 gives 400/800 = 0.5 and elapsed 9000
        // gives 1 - (9000 - 8000)/2000 = 0.5. From 10000 on, the effect ends. A phase of zero
        // length is skipped because its branch cannot be true, so its divisor is never used.
        if (elapsed < curFadeIn) {
            alpha = (float) elapsed / curFadeIn;
        } else if (elapsed < curFadeIn + curHold) {
            alpha = 1.0f;
        } else if (elapsed < curFadeIn + curHold + curFadeOut) {
            alpha = 1.0f - (float) (elapsed - curFadeIn - curHold) / curFadeOut;
        } else {
            active = false;
            return;
        }

        ShaderInstance shader = ClientSetup.DISTORTION_SHADER;
        // If the shader has not loaded, this frame is skipped but the effect keeps running, so its
        // time still passes.
        if (shader == null) return;

        Minecraft mc = Minecraft.m_91087_();
        // The main render target is copied first, so the shader reads the finished scene instead
        // of the target it draws into.
        ScreenSceneCapture.capture(mc.m_91385_());
        if (!ScreenSceneCapture.bind(
            shader,
            "Sampler0",
            shader.m_173356_("Resolution")
        )) return;

        // The wall clock wraps every 100 seconds, so Time stays a small float. For example, a
        // clock ending in 123456 gives 23456 / 1000 = 23.456.
        float shaderTime = (System.currentTimeMillis() % 100000) / 1000.0f;
        shader.m_173356_("Time").m_5985_(shaderTime);
        shader.m_173356_("Alpha").m_5985_(alpha);

        // The state object is closed when this block exits, including through the early return
        // inside it.
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.setShader(() -> ClientSetup.DISTORTION_SHADER);
            // The capture is bound again after the shader has been made current, and the draw is
            // skipped if binding fails.
            if (!ScreenSceneCapture.bind(
                shader,
                "Sampler0",
                shader.m_173356_("Resolution")
            )) return;

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Turning off the depth test and depth writes lets the quad cover everything without
            // changing the depth buffer.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);

            // Fullscreen quad in clip space
            Tesselator tessellator = Tesselator.m_85913_();
            BufferBuilder builder = tessellator.m_85915_();
            // With position-only vertices from -1 to 1, the four strip corners form two triangles
            // that cover the whole clip-space view.
            builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
            builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
            builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
            builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
            BufferUploader.m_231202_(builder.m_231175_());
            shader.m_173362_();
        }
    }
}
