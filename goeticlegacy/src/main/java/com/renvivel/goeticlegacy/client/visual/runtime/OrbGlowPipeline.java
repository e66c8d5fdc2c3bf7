/*
 * Adds a three-level glow around content drawn by a supplied emitter. The scene's depth is copied
 * into an offscreen emission target so emitted geometry is occluded by the world. The emitter then
 * draws, and the result is downsampled and separably blurred into three shrinking levels. A final
 * pass composites all of them back onto the scene. The same shader serves every pass, with
 * PassMode 0 for downsampling, 1 for blurring and 2 for compositing. The targets persist between
 * calls and are resized as needed until close.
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
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class OrbGlowPipeline implements AutoCloseable {

    private TextureTarget emission;
    private final TextureTarget[] levels = new TextureTarget[3];
    private final TextureTarget[] scratch = new TextureTarget[3];
    public void render(RenderTarget scene, ShaderInstance shader, float radiusRatio,
            float energy, Runnable emitter) {
        // Any invalid input, missing depth compatibility, incomplete framebuffer or failed blit
        // leaves the scene untouched.
        if (scene == null || scene.f_83915_ < 1 || scene.f_83916_ < 1 ||
                shader == null || energy <= 0f || !Float.isFinite(radiusRatio)) return;
        try (EffectRenderState ignored = new EffectRenderState()) {
            prepare(scene.f_83915_, scene.f_83916_, radiusRatio);
            if (!DepthBufferCompatibility.match(scene, emission)) return;
            emission.m_83954_(false);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, emission.f_83920_);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) return;
            // Pending GL errors are drained first, so the check after the blit reports only the
            // blit.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { }
            GL30.glBlitFramebuffer(0, 0, scene.f_83915_, scene.f_83916_, 0, 0,
                    scene.f_83915_, scene.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) return;
            emission.m_83947_(true);
            emitter.run();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderTarget input = emission;
            // Blur spread follows the radius relative to a 192-pixel-high first level, clamped.
            float radius = Math.max(0.65f, Math.min(4f,
                    radiusRatio * 192f / scene.f_83916_ * 0.1f));
            // Each level is downsampled from the previous one at its own texel step, blurred
            // horizontally into scratch, then blurred vertically back into itself.
            for (int level = 0; level < 3; level++) {
                filter(shader, input, levels[level], 0, 1f / levels[level].f_83915_,
                        1f / levels[level].f_83916_);
                filter(shader, levels[level], scratch[level], 1, radius / levels[level].f_83915_, 0);
                filter(shader, scratch[level], levels[level], 1, 0,
                        radius / levels[level].f_83916_);
                input = levels[level];
            }
            scene.m_83947_(true);
            shader.m_173350_("Source", emission.m_83975_());
            shader.m_173350_("NearGlow", levels[0].m_83975_());
            shader.m_173350_("MidGlow", levels[1].m_83975_());
            shader.m_173350_("FarGlow", levels[2].m_83975_());
            shader.m_173356_("PassMode").m_5985_(2f);
            shader.m_173356_("Strength").m_5985_(energy);
            // The composite blend adds premultiplied glow over the scene colour and leaves
            // destination alpha unchanged.
            draw(shader, true);
        } finally {
            RenderSystem.applyModelViewMatrix();
        }
    }

    private void prepare(int width, int height, float radius) {
        emission = resize(emission, width, height, true);
        // Level 0 is scaled to about 192 pixels high, or kept at full size on shorter screens, and
        // each further level halves it. For example, 1920×1080 gives 341×192, 171×96 and 85×48.
        float screen = Math.min(1f, 192f / height);
        for (int level = 0; level < 3; level++) {
            int levelWidth = Math.max(1, Math.round(width * screen));
            int levelHeight = Math.max(1, Math.round(height * screen));
            levels[level] = resize(levels[level], levelWidth, levelHeight, false);
            scratch[level] = resize(scratch[level], levelWidth, levelHeight, false);
            screen *= 0.5f;
        }
    }

    /**
     * Creates the target or resizes it in place, then sets a transparent clear colour and linear
     * filtering on every call.
     */
    private static TextureTarget resize(TextureTarget target, int width, int height, boolean depth) {
        if (target == null) target = new TextureTarget(width, height, depth, false);
        else if (target.f_83915_ != width || target.f_83916_ != height) target.m_83941_(width, height, false);
        target.m_83931_(0f, 0f, 0f, 0f);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    private static void filter(ShaderInstance shader, RenderTarget input, RenderTarget output,
            float mode, float stepX, float stepY) {
        output.m_83947_(true);
        shader.m_173350_("Source", input.m_83975_());
        shader.m_173356_("PassMode").m_5985_(mode);
        shader.m_173356_("SampleStep").m_7971_(stepX, stepY);
        draw(shader, false);
    }

    private static void draw(ShaderInstance shader, boolean composite) {
        RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        if (composite) {
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
        } else RenderSystem.disableBlend();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.f_85814_);
        // A single oversized triangle from (−1,−1) to (3,−1) and (−1,3) covers the whole
        // clip-space square.
        buffer.m_5483_(-1, -1, 0).m_5752_();
        buffer.m_5483_(3, -1, 0).m_5752_();
        buffer.m_5483_(-1, 3, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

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
