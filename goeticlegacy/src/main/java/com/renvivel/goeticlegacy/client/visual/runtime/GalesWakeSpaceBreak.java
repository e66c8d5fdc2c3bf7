/*
 * Applies a screen-space "space break" distortion at the end of world rendering while the effect
 * time is between START and END. begin() records an anchor and normalised look direction and,
 * through the Vec3 overload, starts GalesWakeSpaceBreakGeometry. Each render copies the main color
 * into a scene target and the main depth into a mask target, draws additive mask triangles into
 * the mask against that depth, and then draws one full-screen composite over the main target that
 * samples both. GL failures throw, are caught in render, latch failed and free both targets until
 * the next reset.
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
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GalesWakeSpaceBreak {
    private static final Logger LOGGER = LoggerFactory.getLogger(GalesWakeSpaceBreak.class);
    /**
     * Effect-time window in which render does any work; drawMask also ends its fade-out at END.
     */
    private static final double START = 0.28D;
    private static final double END = 4.25D;
    /**
     * Color-only copy of the main target that the composite samples as "Scene".
     */
    private static TextureTarget scene;
    /**
     * Target with a depth attachment: it receives the main depth, and its color accumulates mask
     * triangles for the composite's "Mask" sampler.
     */
    private static TextureTarget mask;
    private static Vec3 anchor;
    private static Vec3 look;
    /**
     * Latched by a caught render failure and cleared only by reset, so a broken pass is not
     * retried every frame.
     */
    private static boolean failed;
    /**
     * Set only after a full mask and composite pass in the current render call.
     */
    private static boolean applied;
    private static int width;
    private static int height;

    private GalesWakeSpaceBreak() {
    }

    /** Captures a cut event from an anchor and view direction and starts both the mask pass and its geometry. */
    public static void begin(Vec3 worldAnchor, Vec3 viewDirection) {
        // Any previous cut is dropped first, so a null or near-zero direction leaves the effect
        // inactive and not stuck on old state.
        reset();
        if (worldAnchor == null || viewDirection == null
                || viewDirection.m_82556_() < 1.0e-8D) {
            return;
        }
        // Only this overload starts the geometry; begin(GalesWakeCutEvent) alone leaves
        // GalesWakeSpaceBreakGeometry as it was, and active() needs both.
        var event = GalesWakeCutEvent.capture(worldAnchor, viewDirection);
        begin(event);
        GalesWakeSpaceBreakGeometry.begin(event);
    }

    public static void begin(GalesWakeCutEvent event) {
        if (event == null) {
            reset();
            return;
        }
        reset();
        // A look vector with m_82556_ below 1e-8 cannot be normalised, so the event is ignored and
        // anchor stays null.
        if (event.look().m_82556_() < 1.0e-8D) {
            return;
        }
        anchor = event.origin();
        look = event.look().m_82541_();
    }

    public static void reset() {
        destroy(scene);
        destroy(mask);
        scene = null;
        mask = null;
        anchor = null;
        look = null;
        failed = false;
        applied = false;
        height = 0;
        width = 0;
    }

    /**
     * Needs an anchor, live geometry and no latched failure.
     */
    public static boolean active() {
        return anchor != null && GalesWakeSpaceBreakGeometry.active() && !failed;
    }

    public static boolean failed() {
        return failed;
    }

    static boolean appliedThisFrame() {
        return applied;
    }

    static void clearFrame() {
        applied = false;
    }

    public static void render(RenderLevelStageEvent event, double time, Vec3 worldAnchor,
                              Vec3 viewDirection) {
        // Begins lazily on the first call; if the direction is degenerate, anchor stays null and
        // begin is tried again on the next call.
        if (anchor == null) {
            begin(worldAnchor, viewDirection);
        }
        render(event, time);
    }

    public static void render(RenderLevelStageEvent event, double time) {
        if (event == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || anchor == null || failed || time < START || time > END
                || MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        // Cleared before the size and shader checks, so a skipped or failed pass reports false.
        applied = false;
        var client = Minecraft.m_91087_();
        var target = client.m_91385_();
        var maskShader = GalesWakeSpaceBreakShaders.mask();
        var compositeShader = GalesWakeSpaceBreakShaders.composite();
        // A target under 16 pixels on either side, or a shader not yet registered, skips the frame
        // without marking a failure.
        if (target == null || target.f_83915_ < 16 || target.f_83916_ < 16
                || maskShader == null || compositeShader == null) {
            return;
        }
        try (var ignored = new EffectRenderState()) {
            // Make sure the pass covers the full target and writes all color channels.
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            // Must run first, because the copies and draws below write into these targets.
            ensureTargets(target.f_83915_, target.f_83916_);
            copyScene(target);       // scene shader samples this color
            prepareMask(target);     // mask reads this depth, then owns its color target
            drawMask(event, maskShader, time);
            drawComposite(target, compositeShader, time);
            applied = true;
        } catch (RuntimeException error) {
            // Disable the effect instead of failing the render callback.
            LOGGER.warn("Space-break mask pass disabled for this session", error);
            // Both targets are freed here, and anchor is kept, so active() turns false through
            // failed until reset.
            failed = true;
            destroy(scene);
            destroy(mask);
            scene = null;
            mask = null;
        } finally {
            // drawMask replaces the model-view matrix, so it is re-applied even after a failure.
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Resizing is detected from scene alone because both targets are created and destroyed
     * together and share the same size.
     */
    private static void ensureTargets(int w, int h) {
        if (scene != null && (scene.f_83915_ != w || scene.f_83916_ != h)) {
            destroy(scene);
            destroy(mask);
            scene = null;
            mask = null;
        }
        if (scene == null) {
            // The scene needs no depth, while the mask is created with depth so the main depth
            // buffer can be blitted into it.
            scene = new TextureTarget(w, h, false, Minecraft.f_91002_);
        }
        if (mask == null) {
            mask = new TextureTarget(w, h, true, Minecraft.f_91002_);
        }
        // Scene clears to opaque black and mask to alpha 0, so additive mask triangles build up
        // from zero.
        scene.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
        mask.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        scene.m_83936_(GL11.GL_LINEAR);
        mask.m_83936_(GL11.GL_LINEAR);
        width = w;
        height = h;
    }

    private static void copyScene(RenderTarget main) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        // Both framebuffers are checked before the blit, so an incomplete one throws into render's
        // catch and not into a silent GL error.
        checkComplete();
        // Source and destination have the same size, so NEAREST gives an exact copy.
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                scene.f_83915_, scene.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        checkError("scene copy");
    }

    private static void prepareMask(RenderTarget main) {
        // Clear the mask target before copying the main depth buffer into it.
        mask.m_83954_(false);

        // Depth blits must use NEAREST filtering in OpenGL, which the call below uses.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mask.f_83920_);
        GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        checkComplete();
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                mask.f_83915_, mask.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        checkError("mask depth copy");
        // Leaves the mask bound as the draw target for drawMask.
        mask.m_83947_(true);
    }

    private static void drawMask(RenderLevelStageEvent event, ShaderInstance shader, double time) {
        var camera = event.getCamera().m_90583_();
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
        RenderSystem.getModelViewMatrix().set(viewMatrix(event));
        // Depth test on with writes off: triangles hidden behind scene geometry copied into the
        // mask depth are rejected, and overlapping triangles do not block one another.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // SRC_ALPHA, ONE blending adds each triangle's color scaled by its alpha onto the mask.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(() -> shader);
        // Uses the position-color format the mask shader was registered with.
        var buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Alpha ramps in over 0.28 to 0.78 and out over 3.05 to 4.25; at time 0.53 the reveal is
        // 0.5, and with fade 1 the alpha is 0.5 × 0.32 = 0.16.
        var reveal = smooth(START, 0.78D, time);
        var fade = 1.0D - smooth(3.05D, END, time);
        for (var triangle : GalesWakeSpaceBreakGeometry.maskTriangles(event, time)) {
            var mask = reveal * fade * 0.32D;
            // Alpha at or below 0.002 adds almost nothing, so the triangle is skipped.
            if (mask <= 0.002D) {
                continue;
            }
            // Each vertex is written camera-relative, matching the rotation-only view matrix.
            vertex(buffer, triangle.a(), camera, triangle.offsetX(), triangle.offsetY(),
                    (float) mask);
            vertex(buffer, triangle.b(), camera, triangle.offsetX(), triangle.offsetY(),
                    (float) mask);
            vertex(buffer, triangle.c(), camera, triangle.offsetX(), triangle.offsetY(),
                    (float) mask);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    private static void drawComposite(RenderTarget main, ShaderInstance shader, double time) {
        // Draws straight onto the main target; with blending off, the composite output replaces
        // each pixel it covers.
        main.m_83947_(false);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // The scene and mask textures are bound by name, so these names must match the composite
        // shader's samplers.
        shader.m_173350_("Scene", scene.m_83975_());
        shader.m_173350_("Mask", mask.m_83975_());
        shader.m_173356_("Resolution").m_7971_(width, height);
        shader.m_173356_("EffectTime").m_5985_((float) time);
        // Strength smooths from 0 at time 0.52 to 1 at 1.12; at 0.82 it is 0.5.
        shader.m_173356_("Strength").m_5985_((float) smooth(0.52D, 1.12D, time));
        RenderSystem.setShader(() -> shader);
        shader.m_173363_();
        var buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        // One oversized triangle with corners (-1,-1), (3,-1) and (-1,3) encloses the whole square
        // from -1 to 1 on both axes, so one draw covers the screen.
        buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(3.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(-1.0D, 3.0D, 0.0D).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    /**
     * Packs red 1, the two face-normal offsets into green and blue, and the mask strength into
     * alpha.
     */
    private static void vertex(BufferBuilder buffer, Vec3 point, Vec3 camera,
                               float offsetX, float offsetY, float alpha) {
        var local = point.m_82546_(camera);
        buffer.m_5483_(local.f_82479_, local.f_82480_, local.f_82481_)
                .m_85950_(1.0F, offsetX, offsetY, alpha).m_5752_();
    }

    /**
     * Rotation only, built from two camera angles with the second turned by 180 degrees; it has no
     * translation because the vertices are already camera-relative.
     */
    private static Matrix4f viewMatrix(RenderLevelStageEvent event) {
        return new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
    }

    /**
     * Smoothstep over [from, to], clamped to 0..1; for the range 0.52 to 1.12 at value 0.67, local
     * is 0.25 and the result is 0.0625 × 2.5 = 0.15625.
     */
    private static double smooth(double from, double to, double value) {
        var local = Math.max(0.0D, Math.min(1.0D, (value - from) / (to - from)));
        return local * local * (3.0D - 2.0D * local);
    }

    /**
     * Accepts null, so reset and the failure path can call it on targets that were never created.
     */
    private static void destroy(TextureTarget target) {
        if (target != null) {
            target.m_83930_();
        }
    }

    /**
     * Throws so that render's catch disables the effect.
     */
    private static void checkComplete() {
        var read = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER);
        var draw = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        if (read != GL30.GL_FRAMEBUFFER_COMPLETE || draw != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete space-break framebuffer");
        }
    }

    /**
     * Reads one pending GL error after a blit and turns it into an exception that names the step.
     */
    private static void checkError(String operation) {
        var error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("Space-break " + operation + " rejected: " + error);
        }
    }
}
