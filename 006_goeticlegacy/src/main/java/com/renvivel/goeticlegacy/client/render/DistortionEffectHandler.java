/*
 * Runs a timed full-screen distortion pass. trigger stores a start time and fade-in, hold and
 * fade-out durations in static fields. The Forge handler, at the AFTER_LEVEL stage, turns the
 * elapsed time into an alpha curve and draws a screen-covering strip with
 * ClientSetup.DISTORTION_SHADER. Because the state is global, a second trigger restarts the curve
 * from zero even while an effect is running. The effect switches itself off once the full curve
 * has elapsed.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.ClientSetup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 扭曲效果触发器。调用 {@link #trigger()} 即可启动全屏扭曲效果，
 * 由 AFTER_LEVEL 阶段的渲染事件自动绘制。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DistortionEffectHandler {

    /**
     * Set by trigger and cleared only by the handler once elapsed time passes fade-in plus hold
     * plus fade-out.
     */
    private static boolean active;
    /**
     * Wall-clock milliseconds, so the curve follows real time rather than frame count.
     */
    private static long startTime;

    // 默认淡入+持续+淡出时机 (ms)
    private static final long DEFAULT_FADE_IN  = 800;
    private static final long DEFAULT_HOLD     =  7200;
    private static final long DEFAULT_FADE_OUT = 2000;

    // 本次调用使用的时机参数
    private static long curFadeIn  = DEFAULT_FADE_IN;
    private static long curHold    = DEFAULT_HOLD;
    private static long curFadeOut = DEFAULT_FADE_OUT;

    private DistortionEffectHandler() {}

    /** 使用默认时间曲线触发扭曲效果。 */
    public static void trigger() {
        trigger(DEFAULT_FADE_IN, DEFAULT_HOLD, DEFAULT_FADE_OUT);
    }

    /**
     * 使用自定义时间曲线触发扭曲效果。
     * @param fadeInMs  淡入时长（毫秒）
     * @param holdMs    持续时长（毫秒）
     * @param fadeOutMs 淡出时长（毫秒）
     */
    public static void trigger(long fadeInMs, long holdMs, long fadeOutMs) {
        // Overwrites any running effect's timings, so the newest call wins.
        active    = true;
        startTime = System.currentTimeMillis();
        curFadeIn  = fadeInMs;
        curHold    = holdMs;
        curFadeOut = fadeOutMs;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!active) return;

        long elapsed = System.currentTimeMillis() - startTime;
        float alpha;

        // With defaults 800/7200/2000, elapsed 400 gives 0.5, elapsed 5000 gives 1.0, elapsed 9000
        // gives 1 - (9000-8000)/2000 = 0.5, and 10000 or more ends the effect. A zero duration
        // never enters its own branch, so it is skipped without dividing by zero.
        if (elapsed < curFadeIn) {
            alpha = (float) elapsed / curFadeIn;
        } else if (elapsed < curFadeIn + curHold) {
            alpha = 1.0f;
        } else if (elapsed < curFadeIn + curHold + curFadeOut) {
            float fadeOutProgress = (float) (elapsed - curFadeIn - curHold) / curFadeOut;
            alpha = 1.0f - fadeOutProgress;
        } else {
            active = false;
            return;
        }

        ShaderInstance shader = ClientSetup.DISTORTION_SHADER;
        // active stays true here, so the draw is retried every frame until the curve runs out.
        if (shader == null) return;

        // Use main target texture
        int colorTexture = Minecraft.m_91087_().m_91385_().m_83975_();
        RenderSystem.setShaderTexture(0, colorTexture);

        // Uniform 值
        float time = (System.currentTimeMillis() % 100000) / 1000.0f;
        Minecraft mc = Minecraft.m_91087_();
        float resX = (float) mc.m_91268_().m_85441_();
        float resY = (float) mc.m_91268_().m_85442_();

        shader.m_173356_("Time").m_5985_(time);
        shader.m_173356_("Alpha").m_5985_(alpha);
        shader.m_173356_("Resolution").m_7971_(resX, resY);

        // 渲染全屏四边形
        RenderSystem.setShader(() -> ClientSetup.DISTORTION_SHADER);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing is off so nothing already drawn can hide the quad. Afterwards blend and
        // depth are set to fixed states rather than restored to what they were before.
        RenderSystem.disableDepthTest();

        Tesselator tessellator = Tesselator.m_85913_();
        BufferBuilder builder = tessellator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);

        // Corners at ±1 are listed in the order a triangle strip needs to form two triangles
        // covering the whole square.
        builder.m_5483_(-1, -1, 0.0).m_5752_();
        builder.m_5483_( 1, -1, 0.0).m_5752_();
        builder.m_5483_(-1,  1, 0.0).m_5752_();
        builder.m_5483_( 1,  1, 0.0).m_5752_();

        BufferUploader.m_231202_(builder.m_231175_());

        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        // Switches the active shader back to GameRenderer::m_172817_ so later draws do not keep
        // the distortion shader.
        RenderSystem.setShader(GameRenderer::m_172817_);
    }
}
