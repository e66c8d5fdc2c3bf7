/*
 * Draws a full-screen color effect over the finished world frame while the personal court's
 * COLOR_REBIRTH sky event is active. render filters by stage, dimension check and active event.
 * renderColorRebirth then captures the frame into shared targets and blurs it in two one-axis
 * passes, through blurA and then blurB. Next it writes a repaint mask with a shader given the
 * scene depth and inverse matrices, plus a feather mask, and finally composites every texture in
 * one pass. Each pass clears and binds its target, sets uniforms through the set helpers and draws
 * one fullscreen strip, with depth testing and depth writes switched off until the composite has
 * been drawn.
 */
package com.renvivel.goeticlegacy.client.personalcourt;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class PersonalCourtSkyEventRenderer {
    /**
     * Shared across frames; capture() must return true before scene(), blurA() or the other
     * targets are read, which renderColorRebirth checks before any pass.
     */
    private static final PersonalCourtColorEventTargets COLOR_TARGETS = new PersonalCourtColorEventTargets();

    private PersonalCourtSkyEventRenderer() {
    }

    /**
     * LOWEST priority runs this after other handlers of the same event; every stage except
     * AFTER_LEVEL returns at once, so the effect reads a frame that already holds the level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        if (!PersonalCourtSkyEventDirector.isPersonalCourt()) {
            return;
        }

        final PersonalCourtSkyEventDirector.Event activeEvent = PersonalCourtSkyEventDirector.activeEvent();
        if (activeEvent == PersonalCourtSkyEventDirector.Event.NONE) {
            return;
        }

        // Only COLOR_REBIRTH draws anything; any other event that is not NONE passes through with
        // nothing rendered.
        if (activeEvent == PersonalCourtSkyEventDirector.Event.COLOR_REBIRTH) {
            renderColorRebirth(event);
        }
    }

    private static void renderColorRebirth(final RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance blur = ModShaders.getPersonalCourtColorBlurShader();
        ShaderInstance repaintMask = ModShaders.getPersonalCourtColorRepaintMaskShader();
        ShaderInstance composite = ModShaders.getPersonalCourtColorCompositeShader();

        // The short-circuit means capture() only runs when the level and all three shaders exist;
        // any failure returns before GL state is changed, so nothing has to be restored.
        if (mc.f_91073_ == null || blur == null || repaintMask == null || composite == null || !COLOR_TARGETS.capture()) {
            return;
        }

        // The passes draw fullscreen quads that must not be rejected by or written into depth;
        // both depth settings are turned back on once the composite is drawn.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();

        // The first pass reads the scene and steps by one over the scene's f_83915_ in x with zero
        // y step into blurA; the second reads blurA and steps by one over blurA's f_83916_ in y
        // into blurB, so blurB holds the blur along both axes.
        runBlurPass(blur, COLOR_TARGETS.scene().m_83975_(), COLOR_TARGETS.scene().m_83980_(),
                COLOR_TARGETS.blurA(), 1.0F / COLOR_TARGETS.scene().f_83915_, 0.0F);
        runBlurPass(blur, COLOR_TARGETS.blurA().m_83975_(), COLOR_TARGETS.scene().m_83980_(),
                COLOR_TARGETS.blurB(), 0.0F, 1.0F / COLOR_TARGETS.blurA().f_83916_);

        Camera camera = event.getCamera();
        // Every inversion below works on a further copy, so the matrices handed to the mask pass
        // and the feather renderer are never inverted in place.
        Matrix4f projectionMatrix = new Matrix4f(event.getProjectionMatrix());
        // Built from two rotations only, with no translation; the camera position reaches the
        // shaders separately as CameraPos.
        Matrix4f viewMatrix = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(camera.m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));
        float eventTime = PersonalCourtSkyEventDirector.eventSeconds();
        Vec3 cameraPos = camera.m_90583_();
        Vec3 eventOrigin = PersonalCourtSkyEventDirector.colorOrigin();
        // Eight times the value from m_193772_, clamped to 48..64: 4 gives 32 and becomes 48, 7
        // gives 56, 12 gives 96 and becomes 64.
        float effectRadius = Math.max(48.0F, Math.min(64.0F, mc.f_91066_.m_193772_() * 8.0F));

        runRepaintMaskPass(repaintMask, COLOR_TARGETS.repaintMask(), COLOR_TARGETS.scene().m_83980_(),
                projectionMatrix, viewMatrix, cameraPos, eventOrigin, eventTime, effectRadius);
        // Both masks must be written before the composite below samples them.
        PersonalCourtFeatherMaskRenderer.render(COLOR_TARGETS.featherMask(), projectionMatrix, viewMatrix, eventTime);

        // The composite draws into the target returned by m_91385_, not into any of the capture
        // targets.
        mc.m_91385_().m_83947_(true);
        // The composite gets the same time, matrices, camera position, origin and radius as the
        // repaint mask pass, so both shaders work from identical event values.
        composite.m_173350_("Scene", COLOR_TARGETS.scene().m_83975_());
        composite.m_173350_("SceneDepth", COLOR_TARGETS.scene().m_83980_());
        composite.m_173350_("BlurredScene", COLOR_TARGETS.blurB().m_83975_());
        composite.m_173350_("RepaintMask", COLOR_TARGETS.repaintMask().m_83975_());
        composite.m_173350_("FeatherMask", COLOR_TARGETS.featherMask().m_83975_());
        set2(composite, "Resolution", COLOR_TARGETS.scene().f_83915_, COLOR_TARGETS.scene().f_83916_);
        set1(composite, "EventTime", eventTime);
        setMatrix(composite, "InverseProjectionMat", new Matrix4f(projectionMatrix).invert());
        setMatrix(composite, "InverseViewMat", new Matrix4f(viewMatrix).invert());
        set3(composite, "CameraPos", cameraPos);
        set3(composite, "EventOrigin", eventOrigin);
        set1(composite, "EffectRadius", effectRadius);
        RenderSystem.setShader(() -> composite);
        drawFullscreen();
        composite.m_173362_();

        // The shader is reset to the one from GameRenderer so later drawing does not run with the
        // composite still set.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172808_);
    }

    /**
     * Clears and binds the mask target, then passes the shader the scene depth, the target's size
     * and the event values.
     */
    private static void runRepaintMaskPass(final ShaderInstance shader, final RenderTarget target, final int sceneDepth,
                                           final Matrix4f projectionMatrix, final Matrix4f viewMatrix,
                                           final Vec3 cameraPos, final Vec3 eventOrigin, final float eventTime,
                                           final float effectRadius) {
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        shader.m_173350_("SceneDepth", sceneDepth);
        set2(shader, "Resolution", target.f_83915_, target.f_83916_);
        set1(shader, "EventTime", eventTime);
        set1(shader, "EffectRadius", effectRadius);
        setMatrix(shader, "InverseProjectionMat", new Matrix4f(projectionMatrix).invert());
        setMatrix(shader, "InverseViewMat", new Matrix4f(viewMatrix).invert());
        set3(shader, "CameraPos", cameraPos);
        set3(shader, "EventOrigin", eventOrigin);
        RenderSystem.setShader(() -> shader);
        drawFullscreen();
        shader.m_173362_();
    }

    /**
     * stepX and stepY give the per-sample offset; each call sets one of them to zero so a pass
     * blurs along a single axis, and both passes bind the scene's own depth.
     */
    private static void runBlurPass(final ShaderInstance shader, final int sourceTexture, final int sceneDepth, final RenderTarget target,
                                    final float stepX, final float stepY) {
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        shader.m_173350_("Source", sourceTexture);
        shader.m_173350_("SceneDepth", sceneDepth);
        set2(shader, "TargetResolution", target.f_83915_, target.f_83916_);
        set2(shader, "SampleStep", stepX, stepY);
        RenderSystem.setShader(() -> shader);
        drawFullscreen();
        shader.m_173362_();
    }

    /**
     * Four vertices as a triangle strip form two triangles covering -1..1 on both axes; only
     * positions are written, matching the chosen vertex format.
     */
    private static void drawFullscreen() {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
        buffer.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Each setter skips a uniform the shader does not declare, so shaders may leave out names they
     * do not use without a null dereference.
     */
    private static void set1(final ShaderInstance shader, final String name, final float v0) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_5985_(v0);
        }
    }

    private static void set2(final ShaderInstance shader, final String name, final float v0, final float v1) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_7971_(v0, v1);
        }
    }

    private static void set3(final ShaderInstance shader, final String name, final Vec3 value) {
        if (shader.m_173356_(name) != null) {
            // The three double components of value are narrowed to float.
            shader.m_173356_(name).m_5889_((float) value.f_82479_, (float) value.f_82480_, (float) value.f_82481_);
        }
    }

    private static void setMatrix(final ShaderInstance shader, final String name, final Matrix4f value) {
        if (shader.m_173356_(name) != null) {
            shader.m_173356_(name).m_5679_(value);
        }
    }
}
