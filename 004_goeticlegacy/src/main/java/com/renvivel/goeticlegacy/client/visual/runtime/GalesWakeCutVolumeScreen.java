/*
 * While a short timed window is open, copies the main target's colour and depth into a private
 * texture target, then redraws the whole screen through the volume slice shader, with the cut
 * planes as uniforms. begin records the effect's origin and look and clears the flags. render
 * checks its gates, rebuilds the copy when the shader or screen size changes, blits, fills the
 * uniforms and draws one clip-space quad. Any RuntimeException resets the state and sets failed,
 * which keeps render returning early until begin runs again.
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
import com.renvivel.goeticlegacy.client.render.MirrorRenderCapabilities;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A3 full-screen pass: copies scene colour and depth, then displaces them along the cut planes. */
final class GalesWakeCutVolumeScreen {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(GalesWakeCutVolumeScreen.class);
    /**
     * Copy target, sized from main's f_83915_/f_83916_ (the blit's width and height), kept across
     * frames and rebuilt only when those differ.
     */
    private static TextureTarget scene;
    /**
     * Shader whose Scene and Depth entries point at scene; seeing a different instance in render
     * triggers reset().
     */
    private static ShaderInstance registered;
    private static Vec3 origin;
    private static Vec3 look;
    private static boolean failed;
    /**
     * Cleared only by begin, not by reset, so the upstream GL warning appears at most once per
     * begin.
     */
    private static boolean upstreamErrorLogged;
    private static boolean appliedThisFrame;

    private GalesWakeCutVolumeScreen() {}

    /**
     * Must run before render can draw; until then origin and look are null and render returns at
     * once.
     */
    static void begin(final Vec3 startOrigin, final Vec3 startLook) {
        origin = startOrigin;
        look = startLook;
        failed = false;
        upstreamErrorLogged = false;
        appliedThisFrame = false;
    }

    /**
     * Sets the shader's Scene and Depth entries to 0 before scene is dropped, so they no longer
     * refer to its textures, then clears everything except upstreamErrorLogged.
     */
    static void reset() {
        if (scene != null) {
            if (registered != null) {
                registered.m_173350_("Scene", 0);
                registered.m_173350_("Depth", 0);
            }
            scene.m_83930_();
            scene = null;
        }
        registered = null;
        look = null;
        origin = null;
        failed = false;
        appliedThisFrame = false;
    }

    /** Clears the flag that marks the pass as applied in the current frame. */
    static void clearFrame() {
        appliedThisFrame = false;
    }

    static boolean appliedThisFrame() {
        return appliedThisFrame;
    }

    /**
     * Needs the cell mode on and the property to parse as true; the default is "true", and any
     * value other than "true" (in any case) turns content off.
     */
    static boolean contentEnabled() {
        return GalesWakeCutVolumeCells.enabled() && Boolean.parseBoolean(
            System.getProperty("goeticlegacy.galeswakeVolumeContent", "true"));
    }

    static void render(final RenderLevelStageEvent event, final double time) {
        // Cleared first, so every early return or failure leaves the flag false for this frame.
        appliedThisFrame = false;

        final boolean cellsMode = GalesWakeCutVolumeCells.enabled();
        // Draws only for 0.10 <= time < 1.15, or up to 3.30 in cell mode; for example, time 2.0
        // draws only when cells are enabled.
        if (failed || origin == null || look == null || time < 0.10
                || time >= (cellsMode ? 3.30 : 1.15)) {
            return;
        }
        if (MirrorReflectionRenderer.isCapturing()) {
            return;
        }
        if (MirrorRenderCapabilities.sceneCopy()
                == MirrorRenderCapabilities.SceneCopy.DISABLED) {
            return;
        }
        final ShaderInstance shader = GalesWakeWindPreviewShaders.volumeSliceShader();
        final RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (shader == null || main == null) {
            return;
        }
        // A new shader instance clears the old state and target through reset() before the new
        // shader is recorded.
        if (registered != null && registered != shader) {
            reset();
        }
        registered = shader;
        // Size mismatch, for example after a window resize, discards the copy so it is recreated
        // below at main's size.
        if (scene != null && (scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_)) {
            scene.m_83930_();
            scene = null;
        }

        // Closing state runs on every exit from this block, the exception path included.
        try (EffectRenderState state = new EffectRenderState()) {
            if (scene == null) {
                scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            }
            // The copy reads main's framebuffer and writes scene's, colour attachment 0 on both
            // sides.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete volume scene framebuffer");
            }
            // A GL error left by earlier rendering is only logged, so that it cannot be blamed on
            // the blit.
            final int upstream = GL11.glGetError();
            if (upstream != GL11.GL_NO_ERROR && !upstreamErrorLogged) {
                LOGGER.warn("A3 scene copy entered with upstream GL error {}", upstream);
                upstreamErrorLogged = true;
            }
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
                // Drain pending errors so the check below sees only the blit's.
            }
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, scene.f_83915_, scene.f_83916_,
                GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
            // The blit copies colour and depth with GL_NEAREST, and any error it raises is
            // rethrown so the catch below turns the pass off.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("Volume scene/depth copy rejected");
            }
            main.m_83947_(false);

            // With depth test, depth writes and blending off, the shader's output replaces every
            // pixel and main's depth stays unchanged.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            // Identity matrices make the quad's -1..1 corners cover the whole viewport exactly.
            RenderSystem.getProjectionMatrix().identity();
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.setShader(() -> shader);
            shader.m_173350_("Scene", scene.m_83975_());
            shader.m_173350_("Depth", scene.m_83980_());
            shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(event.getProjectionMatrix())
                .invert());
            // The view matrix holds only the camera's two rotations, the second offset by 180
            // degrees; position is passed separately as CameraOffset, relative to origin.
            final Matrix4f view = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
            shader.m_173356_("ViewProjection").m_5679_(
                new Matrix4f(event.getProjectionMatrix()).mul(view));
            final Vec3 cameraOffset = event.getCamera().m_90583_().m_82546_(origin);
            shader.m_173356_("CameraOffset").m_5889_(
                (float) cameraOffset.f_82479_, (float) cameraOffset.f_82480_,
                (float) cameraOffset.f_82481_);
            shader.m_173356_("VolumeCenter").m_5889_(0.0F, 0.0F, 0.0F);
            shader.m_173356_("EffectTime").m_5985_((float) time);
            // CellMode and SelectedRegions let the shader tell the cell mode apart from the plain
            // displacement.
            shader.m_173356_("CellMode").m_142617_(cellsMode ? 1 : 0);
            shader.m_173356_("SelectedRegions")
                .m_5941_(GalesWakeCutVolumeCells.regionIds());
            // 48 floats hold 12 planes times 4: each point is relative to origin with onset in w,
            // and each normal has power in w.
            final float[] points = new float[48];
            final float[] normals = new float[48];
            final List<GalesWakeCutVolumePreview.Plane> planes =
                GalesWakeCutVolumePreview.planes(origin, look);
            for (int index = 0; index < planes.size(); index++) {
                final GalesWakeCutVolumePreview.Plane plane = planes.get(index);
                final Vec3 point = plane.point().m_82546_(origin);
                points[index * 4] = (float) point.f_82479_;
                points[index * 4 + 1] = (float) point.f_82480_;
                points[index * 4 + 2] = (float) point.f_82481_;
                points[index * 4 + 3] = (float) plane.onset();
                normals[index * 4] = (float) plane.normal().f_82479_;
                normals[index * 4 + 1] = (float) plane.normal().f_82480_;
                normals[index * 4 + 2] = (float) plane.normal().f_82481_;
                normals[index * 4 + 3] = (float) plane.power();
            }
            shader.m_173356_("CutPoints").m_5941_(points);
            shader.m_173356_("CutNormals").m_5941_(normals);

            // One quad with UVs 0..1 matching the corners, so the shader samples scene across the
            // screen.
            final BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            out.m_5483_(-1.0, -1.0, 0.0).m_7421_(0.0F, 0.0F).m_5752_();
            out.m_5483_(1.0, -1.0, 0.0).m_7421_(1.0F, 0.0F).m_5752_();
            out.m_5483_(1.0, 1.0, 0.0).m_7421_(1.0F, 1.0F).m_5752_();
            out.m_5483_(-1.0, 1.0, 0.0).m_7421_(0.0F, 1.0F).m_5752_();
            BufferUploader.m_231202_(out.m_231175_());
            shader.m_173362_();
            // Set only after the draw has been submitted without an exception.
            appliedThisFrame = true;
        } catch (final RuntimeException error) {
            LOGGER.warn("A3 scene displacement disabled; world cuts remain", error);
            reset();
            failed = true;
        }
    }
}
