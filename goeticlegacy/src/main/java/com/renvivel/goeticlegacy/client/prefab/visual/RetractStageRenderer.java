/*
 * Draws one screen-covering pass for all active retract sessions after the level renders. It binds
 * the scene depth texture and a nebula texture, then sets inverse projection and view matrices,
 * the camera position, single-value uniforms from the first session, and per-session arrays for
 * every session. It then draws a clip-space quad with the retract stage shader and resets render
 * state. Nothing is drawn when there are no sessions, the shader or level is missing, the domain
 * is disabled, or no depth texture is found.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class RetractStageRenderer {
    /**
     * The shader samples this as NebulaField; it is bound by texture id each frame.
     */
    private static final ResourceLocation NEBULA_FIELD = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/nebula_field.png");

    private RetractStageRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        var states = RetractDirector.stages();
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getPrefabRetractStageShader();
        if (states.isEmpty() || shader == null || mc.f_91073_ == null
                || !PrefabVisualDirector.domainEnabled()) return;
        // A result of zero or below means no depth texture was found, so the pass is skipped.
        int depth = currentDepthTexture(mc);
        if (depth <= 0) return;
        // Only the first session feeds the unindexed uniforms; the others reach the shader only
        // through the arrays below.
        var state = states.get(0);

        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Camera cameraObject = event.getCamera();
        // Rotation only, built from the same pitch and yaw (plus 180°) as the shard renderer; its
        // inverse goes to the shader, and CameraPos carries the translation it lacks.
        Matrix4f view = new Matrix4f().rotate(Axis.f_252529_.m_252977_(cameraObject.m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(cameraObject.m_90590_() + 180f));
        Matrix4f savedProjection = new Matrix4f(projection);
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Vec3 camera = cameraObject.m_90583_();

        // The quad is drawn over everything, with no depth test and no depth writes; scene depth
        // reaches the shader only through MainDepthSampler, and alpha blending lays the result
        // over the frame.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> shader);
        shader.m_173350_("MainDepthSampler", depth);
        shader.m_173350_("NebulaField", mc.m_91097_()
                .m_118506_(NEBULA_FIELD).m_117963_());
        setMatrix(shader, "InverseProjectionMat", new Matrix4f(projection).invert());
        setMatrix(shader, "InverseViewMat", new Matrix4f(view).invert());
        set3(shader, "CameraPos", (float) camera.f_82479_,
                (float) camera.f_82480_, (float) camera.f_82481_);
        // The y value is the floor of the bounds plus 0.05, not the height of the centre.
        set3(shader, "DomainCenter", (float) state.center.f_82479_,
                state.min.m_123342_() + .05f, (float) state.center.f_82481_);
        set3(shader, "RiftAnchor", (float) state.anchor.f_82479_,
                (float) state.anchor.f_82480_, (float) state.anchor.f_82481_);
        set3(shader, "BoundsMin", state.min.m_123341_(),
                state.min.m_123342_(), state.min.m_123343_());
        // Bounds are block coordinates, so 1 is added to max to include the far faces of the last
        // block: a session spanning blocks 0 to 9 covers 0 to 10.
        set3(shader, "BoundsMax", state.max.m_123341_() + 1,
                state.max.m_123342_() + 1, state.max.m_123343_() + 1);
        set1(shader, "StageTime", state.stageTime(event.getPartialTick()));
        // Collapse counts only once the session has completed; until then it is sent as 0.
        set1(shader, "CollapseProgress", state.completed()
                ? state.collapseProgress(event.getPartialTick()) : 0f);
        set1(shader, "ExplosionProgress", state.explosionProgress(event.getPartialTick()));
        set1(shader, "FailureFade", state.failureFade(event.getPartialTick()));
        set1(shader, "EffectRadius", effectRadius(state, mc));
        set1(shader, "GlobalStage", state.globalStage ? 1f : 0f);
        // Only with an active shader pack is a small pocket around the camera
        // excluded; otherwise the exclusion stays zero.
        var shaderPack = ShaderPackDetector.isShaderPackActive();
        // Boolean.TRUE.equals treats a null result from the detector as no pack.
        set1(shader, "NearCameraExclusion",
                Boolean.TRUE.equals(shaderPack) ? 1.25f : 0f);
        // Each session fills four vec4 slots: centre with radius, anchor with stage time, bounds
        // min with collapse progress, and bounds max with explosion progress; fades and global
        // flags go into float arrays.
        set1(shader, "StageCount", states.size());
        for (int i = 0; i < states.size(); i++) {
            var stage = states.get(i);
            set4(shader, "StageCenters[" + i + "]", (float) stage.center.f_82479_,
                    stage.min.m_123342_() + .05f, (float) stage.center.f_82481_,
                    effectRadius(stage, mc));
            set4(shader, "StageAnchors[" + i + "]", (float) stage.anchor.f_82479_,
                    (float) stage.anchor.f_82480_, (float) stage.anchor.f_82481_,
                    stage.stageTime(event.getPartialTick()));
            set4(shader, "StageBoundsMin[" + i + "]", stage.min.m_123341_(),
                    stage.min.m_123342_(), stage.min.m_123343_(),
                    stage.completed() ? stage.collapseProgress(event.getPartialTick()) : 0f);
            set4(shader, "StageBoundsMax[" + i + "]", stage.max.m_123341_() + 1,
                    stage.max.m_123342_() + 1, stage.max.m_123343_() + 1,
                    stage.explosionProgress(event.getPartialTick()));
            set1(shader, "StageFades[" + i + "]", stage.failureFade(event.getPartialTick()));
            set1(shader, "StageGlobals[" + i + "]", stage.globalStage ? 1f : 0f);
        }

        // Full-screen quad in clip space.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1, 1, 0).m_5752_();
        buffer.m_5483_(-1, -1, 0).m_5752_();
        buffer.m_5483_(1, -1, 0).m_5752_();
        buffer.m_5483_(1, 1, 0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        // The projection is then set to a copy of the event's matrix and the model-view to the
        // value saved before drawing; depth test and writes are turned back on, and blending is
        // turned off with its default function.
        shader.m_173362_();
        RenderSystem.getProjectionMatrix().set(savedProjection);
        RenderSystem.getModelViewMatrix().set(savedView);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * A global stage covers at least 1024 blocks, or 24 times the effective render distance if
     * larger: 32 gives 768, so 1024 is used, while 64 gives 1536. Other stages use the
     * construction-stage radius of their bounds.
     */
    private static float effectRadius(RetractDirector.Session state, Minecraft mc) {
        return state.globalStage
                ? Math.max(1024f, mc.f_91066_.m_193772_() * 24f)
                : PrefabVisualDirector.constructionStageRadius(state.min, state.max);
    }

    /**
     * Prefers the depth texture attached to the framebuffer bound for reading, used only when that
     * framebuffer is not the default and its depth attachment is a texture rather than a
     * renderbuffer. Otherwise, or if a GL query throws, the main render target's depth texture is
     * returned.
     */
    private static int currentDepthTexture(Minecraft mc) {
        int texture = -1;
        try {
            int fbo = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            if (fbo != 0) {
                int type = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                if (type == GL30.GL_TEXTURE) {
                    texture = GL30.glGetFramebufferAttachmentParameteri(
                            GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                }
            }
        } catch (RuntimeException ignored) {
            // Fall back to the main render target below.
        }
        return texture > 0 ? texture : mc.m_91385_().m_83980_();
    }

    /**
     * Like set1 and set3, writes the uniform only when the shader declares it.
     */
    private static void setMatrix(ShaderInstance shader, String name, Matrix4f value) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5679_(value);
    }

    private static void set1(ShaderInstance shader, String name, float value) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5985_(value);
    }

    private static void set4(ShaderInstance shader, String name, float x, float y,
                             float z, float w) {
        shader.m_173356_(name).m_5805_(x, y, z, w);
    }

    private static void set3(ShaderInstance shader, String name, float x, float y, float z) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5889_(x, y, z);
    }

}
