/*
 * Owns the offscreen targets for projectile post-processing: a full-size emission target with
 * depth, two half-size blur targets and an optional RGBA16F frame layer. prepare must run first
 * each frame. It resizes the targets when the main target's size changes, blits main's depth into
 * emission and sets depthReady. Unless depthReady is set, warp and bloom do nothing, and
 * frameLayer and copiedDepth return 0. warp projects the four strongest requests to screen space
 * for a fullscreen distortion. bloom draws emission, blurs it horizontally then vertically at half
 * size, and adds it onto main.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class ProjectilePostEffects {
    public record Warp(Vec3 position, Vec3 velocity, float radius,
            float strength, boolean collapse) {
    }

    /**
     * Holds the copied scene depth, and during bloom the emitted colour.
     */
    private TextureTarget emission;
    private TextureTarget blurA;
    private TextureTarget blurB;
    private TextureTarget frameLayer;
    /**
     * Only one key is cached per frame. The key is reset by prepare and endFrameLayers.
     */
    private Object frameLayerKey;
    /**
     * Once set, allocation is not retried until close clears the flag.
     */
    private boolean frameLayerFailed;
    private boolean depthReady;

    int copiedDepth() {
        return depthReady && emission != null ? emission.m_83980_() : 0;
    }

    public boolean prepare() {
        return prepare(WorldEffectDepth.target());
    }

    boolean prepare(RenderTarget main) {
        // Clearing the key here stops a layer built in an earlier frame from being returned as
        // current.
        frameLayerKey = null;
        if (main.f_83915_ <= 0 || main.f_83916_ <= 0) {
            depthReady = false;
            return false;
        }
        // Example: a 1920x1080 main gives 960x540 blur targets. A 1x1 main still gives 1x1 because
        // of Math.max.
        if (emission == null || emission.f_83915_ != main.f_83915_
                || emission.f_83916_ != main.f_83916_) {
            close();
            emission = target(main.f_83915_, main.f_83916_, true);
            blurA = target(Math.max(1, main.f_83915_ / 2),
                    Math.max(1, main.f_83916_ / 2), false);
            blurB = target(blurA.f_83915_, blurA.f_83916_, false);
        }
        // A depth blit needs matching depth formats. On mismatch, main is rebound before returning
        // so the caller's target stays bound.
        if (!DepthBufferCompatibility.match(main, emission)) {
            main.m_83947_(true);
            depthReady = false;
            return false;
        }
        emission.m_83954_(Minecraft.f_91002_);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, emission.f_83920_);
        // Both framebuffers must be complete before the blit is attempted.
        depthReady = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                        == GL30.GL_FRAMEBUFFER_COMPLETE
                && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                        == GL30.GL_FRAMEBUFFER_COMPLETE;
        if (depthReady) {
            // This drains any earlier error, so the check after the blit reflects only the blit.
            GL11.glGetError();
            // OpenGL accepts only GL_NEAREST filtering when blitting the depth buffer.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                    emission.f_83915_, emission.f_83916_,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            depthReady = GL11.glGetError() == GL11.GL_NO_ERROR;
        }
        main.m_83947_(true);
        return depthReady;
    }

    /**
     * Returns the cached layer for the same key. Only the first key of a frame is built, and only
     * in the colour pass. The emission pass or a second key gets 0, meaning the caller draws
     * directly.
     */
    int frameLayer(Object key, boolean emissionPass, Runnable integrate) {
        if (!depthReady || frameLayerFailed) return 0;
        if (key.equals(frameLayerKey)) return frameLayer.m_83975_();
        if (emissionPass || frameLayerKey != null) return 0;
        int w = emission.f_83915_, h = emission.f_83916_;
        // RGBA16F takes 8 bytes per pixel. For example, 2560x1440 needs 29,491,200 bytes and
        // passes, while 3840x2160 needs 66,355,200 and exceeds the 32 MiB cap.
        long bytes = (long)w * h * 8L;
        if (bytes > 32L * 1024 * 1024) return 0;
        try (var state = new EffectRenderState()) {
            if (frameLayer == null) try {
                // The target's colour texture is reallocated as RGBA16F. Passing a null buffer
                // allocates storage without uploading data.
                frameLayer = target(w, h, false);
                RenderSystem.bindTexture(frameLayer.m_83975_());
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
                        GL30.GL_RGBA16F, w, h, 0,
                        GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer)null);
                int allocationError = GL11.glGetError();
                if (allocationError != GL11.GL_NO_ERROR)
                    throw new IllegalStateException("Integration allocation GL error "
                            + allocationError);
                // The driver is queried to confirm it actually granted the format and size that
                // were requested.
                if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                                GL11.GL_TEXTURE_INTERNAL_FORMAT)
                                != GL30.GL_RGBA16F
                        || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                                GL11.GL_TEXTURE_WIDTH) != w
                        || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                                GL11.GL_TEXTURE_HEIGHT) != h)
                    throw new IllegalStateException("Integration storage unavailable");
                frameLayer.m_83947_(true);
                if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)
                        != GL30.GL_FRAMEBUFFER_COMPLETE)
                    throw new IllegalStateException("Incomplete integration target");
            } catch (RuntimeException failure) {
                // A failure releases the partial target and logs once. From then on every call
                // returns 0 until close.
                if (frameLayer != null) frameLayer.m_83930_();
                frameLayer = null;
                frameLayerFailed = true;
                LogUtils.getLogger().warn("Shared integration cache unavailable; retaining direct rendering", failure);
                return 0;
            }
            // Scissor is disabled so the clear covers the whole layer.
            RenderSystem.disableScissor();
            frameLayer.m_83954_(Minecraft.f_91002_);
            frameLayer.m_83947_(true);
            integrate.run();
            // The key is recorded only after integrate returns, so an exception during integrate
            // leaves nothing cached.
            frameLayerKey = key;
            return frameLayer.m_83975_();
        }
    }

    void endFrameLayers() {
        frameLayerKey = null;
    }

    private static TextureTarget target(int w, int h, boolean depth) {
        var target = new TextureTarget(w, h, depth, Minecraft.f_91002_);
        // Targets clear to transparent black and sample linearly.
        target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    public void warp(List<Warp> requests, Vec3 camera, Matrix4f view,
            Matrix4f projection) {
        var shader = ProjectileShaders.warp;
        if (!depthReady || shader == null || requests.isEmpty()) return;
        var selected = new ArrayList<float[]>();
        var transform = new Matrix4f(projection).mul(view);
        for (var request : requests) {
            // Positions are made camera-relative to match the translation-free view matrix.
            var relative = request.position.m_82546_(camera);
            var clip = transform.transform(new Vector4f((float)relative.f_82479_,
                    (float)relative.f_82480_, (float)relative.f_82481_, 1.0f));
            // A w at or below 0.1 means the point is behind or too close to the camera, so it is
            // skipped.
            if (clip.w <= 0.1) continue;
            // Maps normalized device coordinates to 0..1. Example: an NDC x of 0.2 becomes 0.6.
            float x = clip.x / clip.w * 0.5f + 0.5f;
            float y = clip.y / clip.w * 0.5f + 0.5f;
            float z = clip.z / clip.w * 0.5f + 0.5f;
            if (x < 0.0f || x > 1.0f || y < 0.0f || y > 1.0f
                    || z < 0.0f || z > 1.0f) continue;
            // A second point 0.1 of the velocity ahead gives the on-screen motion direction. If
            // that point is behind the camera, dx and dy stay 0.
            var next = relative.m_82549_(request.velocity.m_82490_(0.1));
            var nextClip = transform.transform(new Vector4f((float)next.f_82479_,
                    (float)next.f_82480_, (float)next.f_82481_, 1.0f));
            float dx = 0.0f, dy = 0.0f;
            if (nextClip.w > 0.1) {
                dx = nextClip.x / nextClip.w - clip.x / clip.w;
                dy = nextClip.y / nextClip.w - clip.y / clip.w;
            }
            float norm = (float)Math.sqrt(dx * dx + dy * dy);
            // Strength fades toward the screen edges. The centre gives 1, a point 0.5 from the
            // centre gives 0.25, and corners give 0.
            float center = Math.max(0.0f,
                    1.0f - (float)Math.hypot(x - 0.5, y - 0.5) * 1.5f);
            // Each slot holds x, y, the projected radius capped at 0.24, the weighted strength,
            // the unit direction dx and dy, the depth z and the collapse flag. Example: radius 1,
            // m11 of 2 and w of 10 give 0.1.
            selected.add(new float[] { x, y,
                    Math.min(0.24f,
                            request.radius * Math.abs(projection.m11()) / clip.w * 0.5f),
                    request.strength * center, dx / Math.max(norm, 0.0001f),
                    dy / Math.max(norm, 0.0001f), z, request.collapse ? 1.0f : 0.0f });
        }
        // Sorting by weighted strength, largest first, lets the four shader slots take the
        // strongest requests.
        selected.sort(Comparator.comparingDouble((float[] value) -> value[3]).reversed());
        if (selected.isEmpty()) return;
        ScreenSceneCapture.capture(WorldEffectDepth.target());
        if (!ScreenSceneCapture.bind(shader, "Scene", shader.m_173356_("Resolution")))
            return;
        shader.m_173350_("SceneDepth", emission.m_83980_());
        for (int i = 0; i < 4; i++) {
            // Unused slots get all zeros, including zero strength.
            var values = i < selected.size() ? selected.get(i) : new float[8];
            shader.m_173356_("Source" + i).m_5805_(values[0], values[1],
                    values[2], values[3]);
            shader.m_173356_("Motion" + i).m_5805_(values[4], values[5],
                    values[6], values[7]);
        }
        // Blending and depth are off, so the shader output replaces the scene pixels.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        fullscreen(shader);
    }

    public void bloom(Runnable drawEmission) {
        var blur = ModShaders.getVoidFocusBloomBlurShader();
        var composite = ProjectileShaders.composite;
        bloom(WorldEffectDepth.target(), blur, composite, drawEmission);
    }

    void bloom(RenderTarget main, ShaderInstance blur, ShaderInstance composite,
            Runnable drawEmission) {
        if (!depthReady || blur == null || composite == null) return;
        // Emissive geometry is drawn into the emission target, which holds the copied scene depth.
        emission.m_83947_(true);
        drawEmission.run();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // Each step is 1.5 texels of its source. Example: a 1920-wide emission gives a step of
        // 0.00078125.
        blur(blur, emission.m_83975_(), blurA, 1.5f / emission.f_83915_, 0.0f);
        blur(blur, blurA.m_83975_(), blurB, 0.0f, 1.5f / blurA.f_83916_);
        main.m_83947_(true);
        composite.m_173350_("Source", blurB.m_83975_());
        composite.m_173356_("Resolution").m_7971_(main.f_83915_, main.f_83916_);
        RenderSystem.enableBlend();
        // ONE, ONE blending adds the blurred glow onto main.
        RenderSystem.blendFunc(GL11.GL_ONE, GL11.GL_ONE);
        fullscreen(composite);
    }

    private static void blur(ShaderInstance shader, int source,
            TextureTarget target, float x, float y) {
        target.m_83947_(true);
        shader.m_173350_("Source", source);
        shader.m_173356_("TargetResolution").m_7971_(target.f_83915_, target.f_83916_);
        shader.m_173356_("SampleStep").m_7971_(x, y);
        fullscreen(shader);
    }

    private static void fullscreen(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        // Four corners of clip space, drawn as a triangle strip, cover the whole viewport.
        var builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.f_85814_);
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
    }

    public void close() {
        if (frameLayer != null) frameLayer.m_83930_();
        frameLayer = null;
        frameLayerKey = null;
        // Clearing the failure flag lets a later frame retry the layer allocation.
        frameLayerFailed = false;
        if (emission != null) emission.m_83930_();
        if (blurA != null) blurA.m_83930_();
        if (blurB != null) blurB.m_83930_();
        blurB = blurA = emission = null;
        depthReady = false;
    }
}
