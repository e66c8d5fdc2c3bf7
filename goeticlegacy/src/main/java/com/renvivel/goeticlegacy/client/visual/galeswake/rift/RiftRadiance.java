/*
 * Draws the glowing rim and drifting wisps of a rift in world space, twice when bloom is
 * available: once blended normally and once as additive emission that later bloom passes blur.
 * `renderBloomPass` then runs those full-screen blur and composite steps on textures the pass
 * object supplies. Per-frame variation comes from `hash` of the frame seed plus an index, so a
 * given seed and index give the same numbers every frame, and only `ageSeconds` animates the
 * result.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Rim ribbons and textured wisps around the rift, with an additive emission pass for bloom. */
public final class RiftRadiance implements RiftLayer {
    public static final ResourceLocation TRAIL = new ResourceLocation("goeticlegacy", "textures/effect/rift/trail_23.png");
    public static final ResourceLocation TRAIL_SHADER = new ResourceLocation("goeticlegacy", "rift_radiance_trail");
    public static final ResourceLocation BLUR_SHADER = new ResourceLocation("goeticlegacy", "rift_bloom_blur");
    public static final ResourceLocation COMPOSITE_SHADER = new ResourceLocation("goeticlegacy", "rift_bloom_composite");
    /**
     * Fixed count of wisps; each index gets its own hashed position, timing and length.
     */
    private static final int WISPS = 12;

    @Override public void render(RiftRenderContext context, RiftFrame frame, RiftProfile profile) { drawWorld(context, frame, profile, false); }

    /**
     * Without bloom, nothing is written to the emission target, so only the ordinary pass draws.
     */
    @Override public void renderEmission(RiftRenderContext context, RiftFrame frame, RiftProfile profile) {
        if (context.bloomAvailable()) drawWorld(context, frame, profile, true);
    }

    /**
     * Sets the camera matrices, then draws rim and wisps with the same state; the
     * try-with-resources closes the render state after both draws, even if one throws.
     */
    private void drawWorld(RiftRenderContext context, RiftFrame frame, RiftProfile profile, boolean emission) {
        if (!frame.visible()) return;
        try (EffectRenderState ordinary = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().set(context.view());
            RenderSystem.getProjectionMatrix().set(context.projection());
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so these translucent layers are hidden behind solid
            // geometry without hiding each other.
            RenderSystem.depthMask(false);
            // Culling is off because ribbons and wisp quads are seen from both sides.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Additive ONE/ONE ignores alpha, which is why emission colours below carry the
            // brightness and alpha is just 1.
            if (emission) RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            else RenderSystem.defaultBlendFunc();
            drawRim(context, frame, profile, emission);
            drawWisps(context, frame, profile, emission);
        }
    }

    private static void drawRim(RiftRenderContext context, RiftFrame frame, RiftProfile profile, boolean emission) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        List<RiftProfile.Sample> samples = profile.samples();
        float opacity = frame.opacity();
        // Skips the first two and last three samples, leaving the thin ends of the rift without
        // rim.
        for (int i = 2; i < samples.size() - 3; i++) {
            // Per-segment value in [0, 1); below 0.28 the segment is dropped, otherwise it also
            // scales brightness.
            float patch = hash(frame.seed() + i * 7146057691288625177L);
            if (patch < 0.28F) continue; // Procedural catch breaks continuity.
            RiftProfile.Sample a = samples.get(i), b = samples.get(i + 1);
            // Pulse swings between 0.24 and 1.0, offset per segment so the glow ripples along the
            // rim.
            float pulse = 0.62F + 0.38F * (float) Math.sin(frame.ageSeconds() * 7.0 + i * 0.39);
            // Example: opacity 1, patch 0.5, pulse 1 gives 1 × (0.38 + 0.21) × 1 = 0.59.
            float strength = opacity * (0.38F + 0.42F * patch) * pulse;
            // Four combinations: both sides of the centre line, each on front (full strength) and
            // back (0.75) faces.
            for (int side = -1; side <= 1; side += 2) for (int face = -1; face <= 1; face += 2) {
                float faceStrength = face > 0 ? 1.0F : 0.75F;
                // Wide faint band from 0.015 to 0.105 beyond the aperture edge; the next call adds
                // a narrow bright core from 0.008 to 0.033.
                ribbon(out, context, frame, a, b, side, face, 0.015, 0.090,
                        emission ? 0.10F * strength * faceStrength : 0.22F,
                        emission ? 0.50F * strength * faceStrength : 0.70F,
                        emission ? 0.56F * strength * faceStrength : 0.75F,
                        emission ? 1.0F : 0.18F * opacity);
                ribbon(out, context, frame, a, b, side, face, 0.008, 0.025,
                        emission ? 0.57F * strength * faceStrength : 0.70F,
                        emission ? 0.94F * strength * faceStrength : 1.0F,
                        emission ? 0.88F * strength * faceStrength : 0.92F,
                        emission ? 1.0F : 0.70F * strength * faceStrength);
            }
        }
        BufferUploader.m_231202_(out.m_231175_());
    }

    /**
     * Emits one quad as two triangles (a0, b0, a1) and (a1, b0, b1) between the inner and outer
     * lip lines of a segment, 6 vertices per call.
     */
    private static void ribbon(BufferBuilder out, RiftRenderContext context, RiftFrame frame,
                               RiftProfile.Sample a, RiftProfile.Sample b, int side, int face, double offset,
                               double width, float red, float green, float blue, float alpha) {
        Vec3 a0 = lip(a, side, face, offset), b0 = lip(b, side, face, offset);
        Vec3 a1 = lip(a, side, face, offset + width), b1 = lip(b, side, face, offset + width);
        vertex(out, context, frame, a0, red, green, blue, alpha); vertex(out, context, frame, b0, red, green, blue, alpha);
        vertex(out, context, frame, a1, red, green, blue, alpha); vertex(out, context, frame, a1, red, green, blue, alpha);
        vertex(out, context, frame, b0, red, green, blue, alpha); vertex(out, context, frame, b1, red, green, blue, alpha);
    }

    /**
     * Local point at length position u, pushed sideways past the half width by offset, and lifted
     * to front or back by face at 0.58 of the half depth plus a small margin.
     */
    private static Vec3 lip(RiftProfile.Sample s, int side, int face, double offset) {
        return new Vec3(s.u(), s.centerV() + side * (s.halfWidth() + offset),
                face * (s.halfDepth() * 0.58 + 0.012));
    }

    private static void vertex(BufferBuilder out, RiftRenderContext context, RiftFrame frame,
                               Vec3 local, float red, float green, float blue, float alpha) {
        // Local rift coordinates are turned into camera-relative positions before being written.
        Vec3 p = context.cameraRelative(frame, local);
        out.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
    }

    private static void drawWisps(RiftRenderContext context, RiftFrame frame, RiftProfile profile, boolean emission) {
        ShaderInstance shader = context.shader(TRAIL_SHADER);
        if (shader == null) return;
        int texture = Minecraft.m_91087_().m_91097_().m_118506_(TRAIL).m_117963_();
        shader.m_173350_("Trail", texture);
        // One shader serves both passes; the Emission uniform is 1 in the additive pass and 0
        // otherwise.
        shader.m_173356_("Emission").m_142617_(emission ? 1 : 0);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(() -> shader);
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        out.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        for (int i = 0; i < WISPS; i++) {
            // Hashed value in [0, 1) that sets both the wisp's position along the rift and its
            // time offset.
            float seed = hash(frame.seed() + i * 0x9E3779B97F4A7C15L);
            // Each wisp loops every 0.25 to 0.65 seconds.
            float duration = 0.25F + 0.40F * hash(frame.seed() - i * 73244475L);
            // Phase runs 0 to 1 over one loop; the seed shifts the start so wisps are out of step.
            float phase = (float) ((frame.ageSeconds() + seed * duration * 4.0F) / duration % 1.0);
            // Fade is 0 at phase 0 and 1 and peaks at 1 halfway, e.g. phase 0.5 gives 1.0.
            float fade = (float) Math.sin(Math.PI * phase);
            // Nearly invisible wisps are skipped to save vertices.
            if (fade <= 0.02F) continue;
            // Keeps wisps within 86% of the half length from the centre; seed 0.5 puts one at u =
            // 0.
            double u = (seed * 1.72 - 0.86) * frame.halfLength();
            RiftProfile.Sample s = profile.sample(u);
            // Even indices sit on the +V side and odd ones on the −V side.
            int side = (i & 1) == 0 ? 1 : -1;
            // Over one loop the wisp moves outward from 0.06 to 0.45 past the outer half width
            // while its width shrinks from 0.05 to 0.025.
            double travel = 0.06 + 0.39 * phase;
            double centerV = s.centerV() + side * (s.outerHalfWidth() + travel);
            double depth = s.halfDepth() * 0.52 + 0.02;
            double length = 0.12 + 0.22 * hash(frame.seed() + i * 31L);
            double width = 0.025 + 0.025 * (1.0F - phase);
            // Emission uses a weaker alpha and bakes it into the colour, since the additive blend
            // ignores alpha.
            float alpha = frame.opacity() * fade * (emission ? 0.12F : 0.32F);
            float red = emission ? 0.25F * alpha : 0.31F, green = emission ? 0.88F * alpha : 0.88F;
            float blue = emission ? 0.84F * alpha : 0.82F;
            // Two crossed quads, one in the across plane and one in the depth plane, so the wisp
            // keeps its volume from any view angle; the crossed one is 30% fainter in the ordinary
            // pass.
            texturedQuad(out, context, frame, u, centerV, depth, length, width, false,
                    red, green, blue, emission ? 1.0F : alpha);
            texturedQuad(out, context, frame, u, centerV, depth, length, width, true,
                    red, green, blue, emission ? 1.0F : alpha * 0.7F);
        }
        BufferUploader.m_231202_(out.m_231175_());
        shader.m_173362_();
    }

    private static void texturedQuad(BufferBuilder out, RiftRenderContext context, RiftFrame frame,
                                     double u, double v, double n, double length, double width, boolean cross,
                                     float red, float green, float blue, float alpha) {
        // With cross false, width spreads the corners along V; with cross true, along the depth
        // axis. Texture coordinates run 0 to 1 along length and across width.
        Vec3 a = new Vec3(u - length / 2, v - (cross ? 0 : width), n - (cross ? width : 0));
        Vec3 b = new Vec3(u + length / 2, v - (cross ? 0 : width), n - (cross ? width : 0));
        Vec3 c = new Vec3(u - length / 2, v + (cross ? 0 : width), n + (cross ? width : 0));
        Vec3 d = new Vec3(u + length / 2, v + (cross ? 0 : width), n + (cross ? width : 0));
        texVertex(out, context, frame, a, 0, 0, red, green, blue, alpha); texVertex(out, context, frame, b, 1, 0, red, green, blue, alpha);
        texVertex(out, context, frame, c, 0, 1, red, green, blue, alpha); texVertex(out, context, frame, c, 0, 1, red, green, blue, alpha);
        texVertex(out, context, frame, b, 1, 0, red, green, blue, alpha); texVertex(out, context, frame, d, 1, 1, red, green, blue, alpha);
    }

    private static void texVertex(BufferBuilder out, RiftRenderContext context, RiftFrame frame, Vec3 local,
                                  float u, float v, float red, float green, float blue, float alpha) {
        Vec3 p = context.cameraRelative(frame, local);
        out.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_7421_(u, v).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Mixes a 64-bit value and keeps its top 24 bits, divided by 2^24 into [0, 1).
     */
    private static float hash(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 40) / (float) (1 << 24);
    }

    /**
     * Runs one screen-space bloom step; it needs bloom to be available and its shader loaded, or
     * it does nothing.
     */
    public void renderBloomPass(RiftRenderContext context, RiftBloomPass pass) {
        if (!context.bloomAvailable()) return;
        ShaderInstance shader = context.shader(pass.kind() == RiftBloomPass.Kind.BLUR
                ? BLUR_SHADER : COMPOSITE_SHADER);
        if (shader == null) return;
        try (EffectRenderState ordinary = new EffectRenderState()) {
            // Identity matrices let the four vertices below be given straight in clip space,
            // covering the whole target from −1 to 1.
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.getProjectionMatrix().identity();
            RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
            // Blur replaces the output with blending off and reads one input, its sample step and
            // the output size.
            if (pass.kind() == RiftBloomPass.Kind.BLUR) {
                RenderSystem.disableBlend();
                shader.m_173350_("Source", pass.inputTextures().get(0));
                shader.m_173356_("SampleStep").m_7971_(pass.stepX(), pass.stepY());
                shader.m_173356_("TargetResolution").m_7971_(pass.output().width(), pass.output().height());
            } else {
                // Additive blend sums the narrow and wide bloom onto the target.
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE);
                // Composite reads two inputs: index 0 as the narrow bloom and index 1 as the wide
                // bloom.
                shader.m_173350_("NarrowBloom", pass.inputTextures().get(0));
                shader.m_173350_("WideBloom", pass.inputTextures().get(1));
            }
            RenderSystem.setShader(() -> shader);
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            // A four-vertex strip gives two triangles that fill the viewport.
            out.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
            out.m_5483_(-1, -1, 0).m_5752_(); out.m_5483_(1, -1, 0).m_5752_();
            out.m_5483_(-1, 1, 0).m_5752_(); out.m_5483_(1, 1, 0).m_5752_();
            BufferUploader.m_231202_(out.m_231175_());
            shader.m_173362_();
        }
    }
}
