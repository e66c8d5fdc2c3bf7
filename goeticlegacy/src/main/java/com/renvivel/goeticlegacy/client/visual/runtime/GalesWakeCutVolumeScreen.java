/*
 * Draws a full-screen pass through the volume-slice shader over a copy of the main render target's
 * colour and depth. It also feeds the shader camera matrices, effect time and up to twelve cut
 * planes placed relative to the stored event origin. begin() must store an event before render()
 * does anything, and render() also skips while a mirror is capturing or scene copy is disabled.
 * All state is static and shared across frames: the scene target and shader are reused and rebuilt
 * when the shader instance or screen size changes. Any runtime failure during the pass resets
 * state and sets failed, and only the next begin() lets the pass run again.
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
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GalesWakeCutVolumeScreen {

    private static final Logger LOGGER = LoggerFactory.getLogger(GalesWakeCutVolumeScreen.class);

    /**
     * Off-screen copy of the main target's colour and depth, reused across frames while its size
     * matches the main target and recreated at the new size otherwise.
     */
    private static TextureTarget scene;
    /**
     * The shader whose Scene and Depth samplers were last pointed at the scene target; reset()
     * zeroes those samplers through it before the target goes away.
     */
    private static ShaderInstance registered;
    /**
     * eye and look come from the event stored by begin(); render() returns early while either is
     * null, so nothing draws before begin() or after reset().
     */
    private static Vec3 eye;
    private static Vec3 look;
    private static GalesWakeCutEvent cutEvent;
    /**
     * Set by the catch in render() and keeps every later render() a no-op until begin() clears it.
     */
    private static boolean failed;
    /**
     * Limits the upstream GL error warning to one per begin(); reset() leaves it unchanged.
     */
    private static boolean upstreamErrorLogged;
    private static boolean appliedThisFrame;

    private GalesWakeCutVolumeScreen() {}

    static void begin(Vec3 origin, Vec3 direction) {
        begin(GalesWakeCutEvent.capture(origin, direction));
    }

    /**
     * Clearing failed here lets a pass disabled by an earlier error run again for the new event.
     */
    static void begin(GalesWakeCutEvent event) {
        cutEvent = Objects.requireNonNull(event, "event");
        eye = cutEvent.origin();
        look = cutEvent.look();
        failed = false;
        upstreamErrorLogged = false;
        appliedThisFrame = false;
    }

    /**
     * Samplers are zeroed before the target is released so the shader keeps no reference to its
     * textures; failed is cleared too, so a caller that needs the pass to stay off sets it
     * afterwards, as the catch in render() does.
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
        eye = null;
        cutEvent = null;
        failed = false;
        appliedThisFrame = false;
    }

    static void clearFrame() {
        appliedThisFrame = false;
    }

    /** whether the screen pass was drawn in the current frame */
    static boolean appliedThisFrame() {
        return appliedThisFrame;
    }

    /**
     * Boolean.parseBoolean turns content off for any property value other than a case-insensitive
     * "true"; an unset property counts as on, but only when cells mode is enabled.
     */
    static boolean contentEnabled() {
        return GalesWakeCutVolumeCells.enabled()
                && Boolean.parseBoolean(
                        System.getProperty("goeticlegacy.galeswakeVolumeContent", "true"));
    }

    static void render(RenderLevelStageEvent event, double time) {
        // Cleared first so every early return reports the pass as not drawn.
        appliedThisFrame = false;
        boolean cellsMode = GalesWakeCutVolumeCells.enabled();
        if (failed || eye == null || look == null) return;
        // The visible window starts at 0.1 and ends earlier outside cells mode: time 2.0 draws in
        // cells mode (below 3.3) but returns here otherwise (not below 1.15).
        if (time < 0.1 || time >= (cellsMode ? 3.3 : 1.15)) return;
        if (MirrorReflectionRenderer.isCapturing()) return;
        if (MirrorRenderCapabilities.sceneCopy() == MirrorRenderCapabilities.SceneCopy.DISABLED) return;
        ShaderInstance shader = GalesWakeWindPreviewShaders.volumeSliceShader();
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (shader == null || main == null) return;
        // A different shader instance triggers reset(), which also clears the stored eye, look and
        // event before the new shader is recorded.
        if (registered != null && registered != shader) {
            reset();
        }
        registered = shader;
        // The blit below copies at equal sizes, so a resized main target forces a new scene
        // target.
        if (scene != null && (scene.f_83915_ != main.f_83915_ || scene.f_83916_ != main.f_83916_)) {
            scene.m_83930_();
            scene = null;
        }
        try (EffectRenderState ignored = new EffectRenderState()) {
            if (scene == null) {
                scene = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            }
            // Copy the main target's colour and depth into the scene target.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.f_83920_);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE
                    || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete volume scene framebuffer");
            }
            // The GL error queue is read once to report errors left by earlier rendering, then
            // drained so the check after the blit only sees errors the blit raised.
            int upstream = GL11.glGetError();
            if (upstream != GL11.GL_NO_ERROR && !upstreamErrorLogged) {
                LOGGER.warn("A3 scene copy entered with upstream GL error {}", upstream);
                upstreamErrorLogged = true;
            }
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { }
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                    scene.f_83915_, scene.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("Volume scene/depth copy rejected");
            }
            // Rebind the main target before drawing the full-screen quad.
            main.m_83947_(false);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            // With identity matrices the quad's corners at -1 and 1 are already clip coordinates,
            // so it covers the whole screen.
            RenderSystem.getProjectionMatrix().identity();
            RenderSystem.getModelViewMatrix().identity();
            RenderSystem.setShader(() -> shader);
            shader.m_173350_("Scene", scene.m_83975_());
            shader.m_173350_("Depth", scene.m_83980_());
            shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(event.getProjectionMatrix()).invert());
            // The view holds only the camera rotation, built from the camera's two angles with 180
            // degrees added to the second; translation is supplied separately through
            // CameraOffset.
            Matrix4f view = new Matrix4f().rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180f));
            shader.m_173356_("InverseView").m_5679_(new Matrix4f(view).invert());
            shader.m_173356_("ViewProjection").m_5679_(new Matrix4f(event.getProjectionMatrix()).mul(view));
            // Positions are sent relative to eye: a camera at (10, 64, 5) with eye at (8, 64, 5)
            // gives offset (2, 0, 0), which is why the volume centre is the origin.
            Vec3 cameraOffset = event.getCamera().m_90583_().m_82546_(eye);
            shader.m_173356_("CameraOffset")
                    .m_5889_((float) cameraOffset.f_82479_, (float) cameraOffset.f_82480_, (float) cameraOffset.f_82481_);
            shader.m_173356_("VolumeCenter").m_5889_(0f, 0f, 0f);
            shader.m_173356_("EffectTime").m_5985_((float) time);
            shader.m_173356_("CellMode").m_142617_(cellsMode ? 1 : 0);
            shader.m_173356_("SelectedRegions").m_5941_(GalesWakeCutVolumeCells.regionIds());
            // Each plane takes four floats in each array, so 48 floats hold twelve planes; unused
            // slots stay zero.
            float[] points = new float[48];
            float[] normals = new float[48];
            List<GalesWakeCutVolumePreview.Plane> planes = cutEvent == null
                    ? GalesWakeCutVolumePreview.planes(eye, look)
                    : cutEvent.previewPlanes();
            for (int i = 0; i < planes.size(); i++) {
                GalesWakeCutVolumePreview.Plane plane = planes.get(i);
                // Point xyz is made relative to eye and its w carries the plane's onset; the
                // normal array's w carries its power.
                Vec3 point = plane.point().m_82546_(eye);
                points[i * 4] = (float) point.f_82479_;
                points[i * 4 + 1] = (float) point.f_82480_;
                points[i * 4 + 2] = (float) point.f_82481_;
                points[i * 4 + 3] = (float) plane.onset();
                normals[i * 4] = (float) plane.normal().f_82479_;
                normals[i * 4 + 1] = (float) plane.normal().f_82480_;
                normals[i * 4 + 2] = (float) plane.normal().f_82481_;
                normals[i * 4 + 3] = (float) plane.power();
            }
            shader.m_173356_("CutPoints").m_5941_(points);
            shader.m_173356_("CutNormals").m_5941_(normals);
            BufferBuilder out = Tesselator.m_85913_().m_85915_();
            out.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            out.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            out.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            out.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            out.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(out.m_231175_());
            shader.m_173362_();
            // Set only after the draw call returns, so an exception earlier in the pass leaves it
            // false.
            appliedThisFrame = true;
        } catch (RuntimeException e) {
            /*
             * A scene-copy failure disables only this screen pass; the world
             * cuts remain.
             */
            LOGGER.warn("A3 scene displacement disabled; world cuts remain", e);
            // reset() clears failed, so failed must be set after it for the pass to stay disabled.
            reset();
            failed = true;
        }
    }
}
