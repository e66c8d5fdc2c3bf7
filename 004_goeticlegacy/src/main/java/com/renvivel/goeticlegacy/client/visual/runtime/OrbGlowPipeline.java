/*
 * Renders a glow around an effect. It copies the scene's depth into an emission target and lets a
 * caller-supplied source draw into it. It then builds three progressively smaller blurred levels
 * and blends them back onto the scene in one composite pass with blending on. Every pass uses the
 * same composite shader, and its PassMode uniform selects what each pass does. The emission, level
 * and scratch targets are kept between calls and resized as needed; close releases them, and the
 * next render recreates them.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class OrbGlowPipeline implements AutoCloseable {
    /**
     * Holds the copied scene depth plus whatever the source draws; it is the only target requested
     * with depth.
     */
    private TextureTarget emission;
    /**
     * Glow at three sizes, each level half the scale of the one before; scratch holds the x-pass
     * result for the matching level.
     */
    private final TextureTarget[] levels = new TextureTarget[3];
    private final TextureTarget[] scratch = new TextureTarget[3];

    public void render(RenderTarget scene, ShaderInstance composite, float radiusPixels,
                       float strength, Runnable source) {
        // Draws nothing for a missing or empty scene, a missing shader, non-positive strength, or
        // a NaN or infinite radius.
        if (scene == null || scene.f_83915_ < 1 || scene.f_83916_ < 1 || composite == null
                || strength <= 0f || !Float.isFinite(radiusPixels)) return;
        // The render state is closed on every exit, including the early returns below.
        try (EffectRenderState ignored = new EffectRenderState()) {
            prepare(scene.f_83915_, scene.f_83916_, radiusPixels);
            emission.m_83954_(false);
            // The scene is bound for reading and emission for drawing so the blit copies between
            // them; if either framebuffer is incomplete, the glow is skipped.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, emission.f_83920_);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) return;
            while (GL11.glGetError() != GL11.GL_NO_ERROR);
            // The loop above drains any pending GL errors, so the check after the blit sees only
            // errors raised by the blit. Only depth is copied, with nearest filtering as GL
            // requires for depth blits.
            GL30.glBlitFramebuffer(0, 0, scene.f_83915_, scene.f_83916_, 0, 0,
                    scene.f_83915_, scene.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // A failed copy abandons the glow rather than drawing the source without scene depth.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) return;
            emission.m_83947_(true);
            // The source runs once per call, after the depth copy and before any blur pass.
            source.run();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderTarget input = emission;
            // Scales the blur step with the radius relative to screen height. Radius 100 at height
            // 1080 gives 100*192/1080*0.1 ≈ 1.78. Radius 20 gives 0.36 and is raised to the 0.65
            // floor, and 4 is the ceiling.
            float spread = Math.max(0.65f, Math.min(4f,
                    radiusPixels * 192f
                            / scene.f_83916_ * 0.1f));
            // Each level is filled from the previous one (the first from emission) with PassMode 0
            // and a one-texel step. It is then blurred with PassMode 1 along x into scratch, and
            // along y back into the level, so the level ends up holding the blurred result.
            for (int level = 0; level < 3; level++) {
                filter(composite, input, levels[level], 0f,
                        1f / levels[level].f_83915_, 1f / levels[level].f_83916_);
                filter(composite, levels[level], scratch[level], 1f,
                        spread / levels[level].f_83915_, 0f);
                filter(composite, scratch[level], levels[level], 1f,
                        0f, spread / levels[level].f_83916_);
                input = levels[level];
            }
            // The composite draws onto the scene with blending on, the only blended draw in this
            // class. It samples the unblurred emission and all three levels.
            scene.m_83947_(true);
            composite.m_173350_("Source", emission.m_83975_());
            composite.m_173350_("NearGlow", levels[0].m_83975_());
            composite.m_173350_("MidGlow", levels[1].m_83975_());
            composite.m_173350_("FarGlow", levels[2].m_83975_());
            composite.m_173356_("PassMode").m_5985_(2);
            composite.m_173356_("Strength").m_5985_(strength);
            draw(composite, true);
        } finally {
            // Runs even after an early return inside the try.
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Level 0 is capped at 192 pixels high and keeps the aspect ratio. At 1920x1080 the scale is
     * 192/1080, giving 341x192, then 171x96 and 85x48. Scenes 192 high or less start at full size.
     */
    private void prepare(int width, int height, float radiusPixels) {
        emission = resize(emission, width, height, true);
        float viewportScale = Math.min(1f,
                192f / (float) height);
        for (int level = 0; level < 3; level++) {
            int levelWidth = Math.max(1, Math.round(width * viewportScale));
            // Math.max keeps every level at least one pixel on each side, even at tiny scene
            // sizes.
            int levelHeight = Math.max(1, Math.round(height * viewportScale));
            levels[level] = resize(levels[level], levelWidth, levelHeight, false);
            scratch[level] = resize(scratch[level], levelWidth, levelHeight, false);
            viewportScale *= 0.5f;
        }
    }

    /**
     * Creates a target when null and resizes only when the size differs, so the depth flag matters
     * only on creation. Every call also runs m_83931_ with zeros and sets GL_LINEAR filtering.
     */
    private static TextureTarget resize(TextureTarget target, int width, int height, boolean depth) {
        if (target == null) target = new TextureTarget(width, height, depth, false);
        else if (target.f_83915_ != width || target.f_83916_ != height) target.m_83941_(width, height, false);
        target.m_83931_(0, 0, 0, 0);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    /**
     * One full-target pass from input into output with the given PassMode and SampleStep, with
     * blending off.
     */
    private static void filter(ShaderInstance shader, RenderTarget input, RenderTarget output,
                               float mode, float stepX, float stepY) {
        output.m_83947_(true);
        shader.m_173350_("Source", input.m_83975_());
        shader.m_173356_("PassMode").m_5985_(mode);
        shader.m_173356_("SampleStep").m_7971_(stepX, stepY);
        draw(shader, false);
    }

    /**
     * The three vertices form one triangle covering the square from -1 to 1 on x and y, so a
     * single draw spans the target when read as clip coordinates. additive enables the blend setup
     * that only the composite uses.
     */
    private static void draw(ShaderInstance shader, boolean additive) {
        RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        if (additive) {
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(1, 771, 0, 1);
        } else RenderSystem.disableBlend();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1, -1, 0).m_5752_();
        builder.m_5483_(3, -1, 0).m_5752_();
        builder.m_5483_(-1, 3, 0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
    }

    /**
     * Releases every target and nulls the fields, so a later render recreates them through resize
     * and a second close does nothing.
     */
    @Override
    public void close() {
        if (emission != null) emission.m_83930_();
        emission = null;
        for (int level = 0; level < 3; level++) {
            if (levels[level] != null) levels[level].m_83930_();
            if (scratch[level] != null) scratch[level].m_83930_();
            levels[level] = scratch[level] = null;
        }
    }
}
