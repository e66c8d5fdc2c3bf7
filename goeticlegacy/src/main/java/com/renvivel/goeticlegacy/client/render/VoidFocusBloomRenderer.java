/*
 * Collects sphere and cube bloom requests during a frame in a shared static list. Each phase,
 * world or hands, then runs a fixed sequence. First it draws its own requests additively into the
 * emission target, which holds the scene's depth. Next it blurs that into narrow and wide results
 * and a directional streak. Last it adds all three onto the main framebuffer. Submissions must
 * come before the matching render call, and each call removes only its own phase's requests.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders an additive offscreen bloom for Void Focus sources submitted during the frame.
 * <p>
 * Callers submit the local model space, normal and projection used by the visible source; world and
 * first-person submissions are rendered in separate phases. Cleanup runs even when a phase is skipped.
 */
public final class VoidFocusBloomRenderer {
    /**
     * Shared by both phases; it holds world and hand requests together until each phase's render
     * removes its own.
     */
    private static final VoidFocusBloomTargets TARGETS = new VoidFocusBloomTargets();
    private static final List<Request> REQUESTS = new ArrayList<>();

    private VoidFocusBloomRenderer() {}

    /** Enqueues the source geometry for the next explicit bloom phase. */
    static void submitSphere(
        final boolean firstPerson,
        final Matrix4f pose,
        final Matrix3f normal,
        final Matrix4f projection,
        final float ticks,
        final float bob,
        final int overlay,
        final float richness,
        final float charge
    ) {
        // The matrices are copied, so later changes to the caller's pose or projection cannot
        // alter a queued request; spheres always carry detail 1.0.
        submit(new Request(Shape.SPHERE, firstPerson, new Matrix4f(pose), new Matrix3f(normal),
            new Matrix4f(projection), ticks, bob, overlay, richness, charge, 1.0F));
    }

    static void submitCube(
        final boolean firstPerson,
        final Matrix4f pose,
        final Matrix3f normal,
        final Matrix4f projection,
        final float ticks,
        final float bob,
        final int overlay,
        final float richness,
        final float charge,
        final float detail
    ) {
        submit(new Request(Shape.CUBE, firstPerson, new Matrix4f(pose), new Matrix3f(normal),
            new Matrix4f(projection), ticks, bob, overlay, richness, charge, detail));
    }

    private static void submit(final Request request) {
        // Requests with charge at or below 0.01 are dropped, so a faint source adds no bloom work.
        if (request.charge > 0.01F) {
            REQUESTS.add(request);
        }
    }

    /** Runs the bloom phase for source geometry submitted for the world camera. */
    public static void renderWorld() { render(false); }

    /** Runs the bloom phase for source geometry submitted for first-person hands. */
    public static void renderHands() { render(true); }

    private static void render(final boolean firstPerson) {
        // toList gives a snapshot, so the removeIf in the finally block does not disturb the
        // requests being drawn.
        final java.util.List<Request> phase = REQUESTS.stream().filter(request -> request.firstPerson == firstPerson).toList();
        // Returning before the try means a phase with no requests changes no render state.
        if (phase.isEmpty()) return;
        final Minecraft minecraft = Minecraft.m_91087_();
        final ShaderInstance blur = ModShaders.getVoidFocusBloomBlurShader();
        final ShaderInstance streak = ModShaders.getVoidFocusBloomStreakShader();
        final ShaderInstance composite = ModShaders.getVoidFocusBloomCompositeShader();
        try {
            // A return here still runs the finally block, so this phase's requests are discarded
            // even when a shader is missing or prepare fails.
            if (minecraft.f_91073_ == null || blur == null || streak == null || composite == null || !TARGETS.prepare(minecraft.m_91385_())) return;
            renderEmission(phase);
            // The strongest charge drives the whole phase: charges 0.3 and 0.8 give 0.8. The list
            // is non-empty here, so the fallback 0 is never used.
            final float peakCharge = phase.stream().map(request -> request.charge).max(Float::compare).orElse(0F);
            // Time is taken from this phase's earliest submitted request.
            final float phaseTime = phase.get(0).ticks;
            runBloomPasses(blur, streak, composite, peakCharge, phaseTime);
        } finally {
            // Only this phase's requests are removed; the other phase keeps its own for its later
            // call.
            REQUESTS.removeIf(request -> request.firstPerson == firstPerson);
            // Cleanup runs even when the phase was skipped or failed.
            minecraft.m_91385_().m_83947_(true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(GameRenderer::m_172808_);
        }
    }

    /** Source pass draws only the pixels that should enter the bloom pyramid. */
    private static void renderEmission(final java.util.List<Request> requests) {
        // Copies are taken because the loop below changes the global matrices in place.
        final Matrix4f savedModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        final Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final MultiBufferSource.BufferSource source = Minecraft.m_91087_().m_91269_().m_110104_();
        try {
            source.m_109911_();
            // Each request's pose carries the whole transform, so the model-view is reset to
            // identity.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.enableDepthTest();
            // Test against the scene depth copied into the emission target, without writing depth.
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            // Additive blending makes overlapping sources add their emission together instead of
            // covering one another.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            for (final Request request : requests) {
                // Each request brings its own projection, since world and hand sources are
                // recorded under different ones.
                RenderSystem.getProjectionMatrix().set(request.projection);
                final PoseStack pose = new PoseStack();
                pose.m_85850_().m_252922_().set(request.pose);
                pose.m_85850_().m_252943_().set(request.normal);
                // Spheres pass richness and cubes pass detail; each renderer gets only the values
                // it takes.
                if (request.shape == Shape.SPHERE) {
                    VoidShapingStaffRenderer.renderBloomSource(pose, source, request.ticks, request.bob,
                        request.overlay, request.richness, request.charge);
                } else {
                    VoidShapingCubeRenderer.renderBloomSource(pose, source, request.ticks, request.bob,
                        request.overlay, request.charge, request.detail);
                }
            }
            source.m_109911_();
        } finally {
            // Restoring in finally means an exception from a source renderer does not leave the
            // identity model-view or additive blending in place.
            RenderSystem.getModelViewMatrix().set(savedModelView);
            RenderSystem.getProjectionMatrix().set(savedProjection);
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void runBloomPasses(
        final ShaderInstance blur,
        final ShaderInstance streak,
        final ShaderInstance composite,
        final float charge,
        final float ticks
    ) {
        // Full-screen passes use no depth test or depth writes, and each blur pass replaces its
        // target's contents without blending.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();

        // Two separable chains both start from the emission texture. The narrow one uses half-size
        // targets with a 2.2-pixel step and the wide one uses quarter-size targets with a 17-pixel
        // step, each running horizontally then vertically. Steps are in emission pixels: at 1920
        // wide the narrow stepX is 2.2/1920 ≈ 0.00115 and the wide one 17/1920 ≈ 0.00885.
        runBlur(blur, TARGETS.emission().m_83975_(), TARGETS.narrowA(), 2.2F / TARGETS.emission().f_83915_, 0.0F);
        runBlur(blur, TARGETS.narrowA().m_83975_(), TARGETS.narrowB(), 0.0F, 2.2F / TARGETS.emission().f_83916_);
        runBlur(blur, TARGETS.emission().m_83975_(), TARGETS.wideA(), 17.0F / TARGETS.emission().f_83915_, 0.0F);
        runBlur(blur, TARGETS.wideA().m_83975_(), TARGETS.wideB(), 0.0F, 17.0F / TARGETS.emission().f_83916_);
        runStreak(streak, charge, ticks);

        // The three results are added onto the main framebuffer with ONE/ONE blending, and the
        // phase's peak charge is passed as ChargePeak.
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        composite.m_173350_("NarrowBloom", TARGETS.narrowB().m_83975_());
        composite.m_173350_("WideBloom", TARGETS.wideB().m_83975_());
        composite.m_173350_("StreakBloom", TARGETS.streak().m_83975_());
        set2(composite, "TargetResolution", Minecraft.m_91087_().m_91385_().f_83915_,
            Minecraft.m_91087_().m_91385_().f_83916_);
        set1(composite, "ChargePeak", charge);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(() -> composite);
        drawFullscreen();
        composite.m_173362_();
    }

    private static void runBlur(
        final ShaderInstance shader, final int input, final RenderTarget target,
        final float stepX, final float stepY) {
        // Each pass reads its input as a texture id and writes the whole target; one step
        // component is 0, so each pass samples along a single axis.
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        shader.m_173350_("Source", input);
        set2(shader, "TargetResolution", target.f_83915_, target.f_83916_);
        set2(shader, "SampleStep", stepX, stepY);
        RenderSystem.setShader(() -> shader);
        drawFullscreen();
        shader.m_173362_();
    }

    private static void runStreak(final ShaderInstance shader, final float charge, final float ticks) {
        TARGETS.streak().m_83954_(Minecraft.f_91002_);
        TARGETS.streak().m_83947_(true);
        shader.m_173350_("Source", TARGETS.emission().m_83975_());
        set2(shader, "TargetResolution", TARGETS.streak().f_83915_, TARGETS.streak().f_83916_);
        // The direction sways around 0.62 rad by 0.035 times Mth.m_14031_(ticks·0.008). At exactly
        // 0.62 on a 1920x1080 target, cos ≈ 0.814 and sin ≈ 0.581 give a step of about (0.00161,
        // 0.00204), which is 3.8 emission pixels along that direction, although the streak target
        // is half size.
        final float angle = 0.62F + Mth.m_14031_(ticks * 0.008F) * 0.035F;
        set2(shader, "SampleStep",
            (float) Math.cos(angle) * 3.8F / TARGETS.emission().f_83915_,
            (float) Math.sin(angle) * 3.8F / TARGETS.emission().f_83916_);
        set1(shader, "ChargeProgress", charge);
        RenderSystem.setShader(() -> shader);
        drawFullscreen();
        shader.m_173362_();
    }

    private static void drawFullscreen() {
        // Four corners at ±1, ordered as a triangle strip, form two triangles covering −1 to 1 on
        // both axes; only positions are written.
        final BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Uniforms are looked up by name and skipped when the shader lacks them, so a shader without
     * ChargePeak, for example, still draws.
     */
    private static void set1(final ShaderInstance shader, final String name, final float a) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5985_(a);
    }

    private static void set2(final ShaderInstance shader, final String name, final float a, final float b) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_7971_(a, b);
    }

    private enum Shape { SPHERE, CUBE }

    /**
     * A snapshot of one source for one frame; richness is used only for spheres and detail only
     * for cubes.
     */
    private record Request(
        Shape shape,
        boolean firstPerson,
        Matrix4f pose,
        Matrix3f normal,
        Matrix4f projection,
        float ticks,
        float bob,
        int overlay,
        float richness,
        float charge,
        float detail
    ) {}
}
