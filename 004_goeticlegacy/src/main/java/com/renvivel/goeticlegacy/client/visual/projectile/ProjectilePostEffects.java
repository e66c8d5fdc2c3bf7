/*
 * Runs two screen-space post passes for projectiles, using render targets sized from the main
 * target. prepare must run first each frame: it reallocates an emission target with depth and two
 * half-size blur targets when needed, clears emission, copies the main depth into it, and records
 * in depthReady whether that worked. warp projects requests to the screen, keeps the four
 * strongest and draws a full-screen distortion over a scene capture that also samples the copied
 * depth. bloom draws emission, blurs it in two half-size passes and adds the result onto the main
 * target.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.render.ScreenSceneCapture;
import com.renvivel.goeticlegacy.registries.ModShaders;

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
    private TextureTarget emission;
    private TextureTarget blurA;
    private TextureTarget blurB;
    private boolean depthReady;

    public record Warp(Vec3 position, Vec3 velocity, float radius, float strength, boolean collapse) { }

    public boolean prepare() {
        return prepare(Minecraft.m_91087_().m_91385_());
    }

    boolean prepare(RenderTarget main) {
        // A zero or negative size cannot back a target, so both passes are disabled for the frame.
        if (main.f_83915_ <= 0 || main.f_83916_ <= 0) return depthReady = false;
        // Targets are rebuilt only when the main size changes; e.g. 1920x1080 gives emission
        // 1920x1080 and blur targets 960x540, while Math.max keeps a 1-pixel side at 1.
        if (emission == null || emission.f_83915_ != main.f_83915_ || emission.f_83916_ != main.f_83916_) {
            close();
            emission = target(main.f_83915_, main.f_83916_, true);
            blurA = target(Math.max(1, main.f_83915_ / 2), Math.max(1, main.f_83916_ / 2), false);
            blurB = target(blurA.f_83915_, blurA.f_83916_, false);
        }
        emission.m_83954_(Minecraft.f_91002_);
        // Copy the main depth buffer into the emission target.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, emission.f_83920_);
        // If either framebuffer is incomplete the blit is skipped, depthReady stays false, and
        // later warp and bloom calls return early.
        depthReady = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE
                && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
        if (depthReady) {
            // Reading the error flag first discards stale errors, so the check after the blit
            // reflects only the blit.
            GL11.glGetError();
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, emission.f_83915_, emission.f_83916_,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            depthReady = GL11.glGetError() == GL11.GL_NO_ERROR;
        }
        // Rebinding main leaves it as the active target after the read and draw framebuffer
        // changes above.
        main.m_83947_(true);
        return depthReady;
    }

    private static TextureTarget target(int w, int h, boolean depth) {
        TextureTarget t = new TextureTarget(w, h, depth, Minecraft.f_91002_);
        // The clear colour is fully transparent black, so cleared pixels add nothing under the
        // additive composite.
        t.m_83931_(0f, 0f, 0f, 0f);
        t.m_83936_(GL11.GL_LINEAR);
        return t;
    }

    public void warp(List<Warp> requests, Vec3 camera, Matrix4f view, Matrix4f projection) {
        ShaderInstance shader = ProjectileShaders.warp;
        if (!depthReady || shader == null || requests.isEmpty()) return;
        List<float[]> selected = new ArrayList<>();
        Matrix4f transform = new Matrix4f(projection).mul(view);
        for (Warp request : requests) {
            Vec3 relative = request.position.m_82546_(camera);
            Vector4f clip = transform.transform(new Vector4f((float) relative.f_82479_, (float) relative.f_82480_,
                    (float) relative.f_82481_, 1f));
            // Points with clip w at or below 0.1 lie behind or very near the camera, where
            // dividing by w is unstable.
            if (clip.w <= 0.1) continue;
            // Maps normalized device coordinates from -1..1 to 0..1; e.g. an NDC x of 0.4 becomes
            // 0.7.
            float x = clip.x / clip.w * 0.5f + 0.5f;
            float y = clip.y / clip.w * 0.5f + 0.5f;
            float z = clip.z / clip.w * 0.5f + 0.5f;
            if (x < 0 || x > 1 || y < 0 || y > 1 || z < 0 || z > 1) continue;
            // Projects a point 0.1 of the velocity ahead, so dx and dy give the on-screen
            // direction of motion; they stay zero if that point is behind the camera.
            Vec3 next = relative.m_82549_(request.velocity.m_82490_(0.1));
            Vector4f nextClip = transform.transform(new Vector4f((float) next.f_82479_, (float) next.f_82480_,
                    (float) next.f_82481_, 1f));
            float dx = 0f, dy = 0f;
            if (nextClip.w > 0.1) {
                dx = (float) (nextClip.x / nextClip.w - clip.x / clip.w);
                dy = (float) (nextClip.y / nextClip.w - clip.y / clip.w);
            }
            float norm = (float) Math.sqrt(dx * dx + dy * dy);
            // Strength fades toward the screen edge: the factor is 1 at the centre, 0.25 at
            // distance 0.5 from it, and 0 beyond about 0.667.
            float center = Math.max(0f, 1f - (float) Math.hypot(x - 0.5, y - 0.5) * 1.5f);
            // Scales the world radius by the projection's vertical focal term and by 1/w so
            // farther warps shrink, capped at 0.24.
            float radius = Math.min(0.24f, request.radius * Math.abs(projection.m11()) / clip.w * 0.5f);
            // Source slot holds x, y, radius and faded strength; Motion slot holds the unit
            // direction, depth z and the collapse flag. A zero motion stays zero, since 0 is
            // divided by 0.0001.
            selected.add(new float[] {
                    x, y, radius, request.strength * center,
                    dx / Math.max(norm, 0.0001f), dy / Math.max(norm, 0.0001f),
                    z, request.collapse ? 1f : 0f });
        }
        // Sorting by faded strength, strongest first, means only the weakest requests fall outside
        // the four uniform slots.
        selected.sort(Comparator.comparingDouble((float[] v) -> v[3]).reversed());
        if (selected.isEmpty()) return;
        ScreenSceneCapture.capture(Minecraft.m_91087_().m_91385_());
        if (!ScreenSceneCapture.bind(shader, "Scene", shader.m_173356_("Resolution"))) return;
        shader.m_173350_("SceneDepth", emission.m_83980_());
        for (int i = 0; i < 4; i++) {
            // Unused slots are overwritten with zeros, so values from an earlier frame do not
            // carry over.
            float[] s = i < selected.size() ? selected.get(i) : new float[8];
            shader.m_173356_("Source" + i).m_5805_(s[0], s[1], s[2], s[3]);
            shader.m_173356_("Motion" + i).m_5805_(s[4], s[5], s[6], s[7]);
        }
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        fullscreen(shader);
    }

    /**
     * Blurs the projectile emission buffer and adds it onto the main render
     * target. Skipped when the depth copy in {@link #prepare()} did not succeed.
     */
    public void bloom(Runnable drawEmission) {
        ShaderInstance blur = ModShaders.getVoidFocusBloomBlurShader();
        ShaderInstance composite = ProjectileShaders.composite;
        bloom(Minecraft.m_91087_().m_91385_(), blur, composite, drawEmission);
    }

    void bloom(RenderTarget main, ShaderInstance blur, ShaderInstance composite, Runnable drawEmission) {
        // depthReady is only true after prepare has allocated the targets, so emission, blurA and
        // blurB are non-null here.
        if (!depthReady || blur == null || composite == null) return;

        emission.m_83947_(true);
        drawEmission.run();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        // Horizontal blur from full-size emission into blurA, then vertical into blurB; each step
        // is 1.5 source texels, e.g. 1.5/1920 for a 1920-wide emission.
        blur(blur, emission.m_83975_(), blurA, 1.5f / emission.f_83915_, 0f);
        blur(blur, blurA.m_83975_(), blurB, 0f, 1.5f / blurA.f_83916_);

        main.m_83947_(true);
        composite.m_173350_("Source", blurB.m_83975_());
        composite.m_173356_("Resolution").m_7971_(main.f_83915_, main.f_83916_);
        RenderSystem.enableBlend();
        // ONE, ONE blending adds the blurred glow onto the existing scene rather than replacing
        // it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        fullscreen(composite);
    }

    private static void blur(ShaderInstance shader, int source, TextureTarget target,
                             float x, float y) {
        target.m_83947_(true);
        shader.m_173350_("Source", source);
        shader.m_173356_("TargetResolution").m_7971_(target.f_83915_, target.f_83916_);
        shader.m_173356_("SampleStep").m_7971_(x, y);
        fullscreen(shader);
    }

    private static void fullscreen(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // Four position-only vertices in a triangle strip span clip space -1..1, covering the
        // whole bound target.
        b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        b.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        b.m_5483_(1.0, -1.0, 0.0).m_5752_();
        b.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        b.m_5483_(1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        shader.m_173362_();
    }

    public void close() {
        if (emission != null) emission.m_83930_();
        if (blurA != null) blurA.m_83930_();
        if (blurB != null) blurB.m_83930_();
        // Clearing the fields lets close run repeatedly and makes the next prepare allocate fresh
        // targets.
        emission = blurB = blurA = null;
        depthReady = false;
    }
}
