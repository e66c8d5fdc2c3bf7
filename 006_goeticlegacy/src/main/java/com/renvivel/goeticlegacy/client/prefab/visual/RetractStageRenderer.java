/*
 * Draws one full-screen shader pass for the primary retract session once the level has rendered,
 * reading scene depth so the shader can rebuild positions behind each pixel. The session's bounds,
 * centre, anchor and timing go into uniforms, together with inverse view and projection matrices
 * and the camera position. Depth comes from the bound read framebuffer when it has a depth
 * texture. Blend and depth state are changed for the single quad and reset afterwards.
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
    private static final ResourceLocation NEBULA_FIELD = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "textures/misc/nebula_field.png");

    private RetractStageRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        RetractDirector.Session state = RetractDirector.primary();
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance shader = ModShaders.getPrefabRetractStageShader();
        // Nothing is drawn without a primary session, the stage shader or the level field, or when
        // the domain effect is switched off.
        if (state == null || shader == null || mc.f_91073_ == null || !PrefabVisualDirector.domainEnabled()) {
            return;
        }
        int depth = currentDepthTexture(mc);
        // A non-positive id means no usable depth texture was found, so the pass is skipped.
        if (depth <= 0) {
            return;
        }

        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Camera cameraObject = event.getCamera();
        // The same rotation-only view as the shard pass; the camera position goes to the shader
        // separately as CameraPos.
        Matrix4f view = new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(cameraObject.m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(cameraObject.m_90590_() + 180.0F));
        Matrix4f savedProjection = new Matrix4f(projection);
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Vec3 camera = cameraObject.m_90583_();

        // The quad sits at depth 0 and must cover every pixel, so depth testing is off; scene
        // depth is read from the sampler instead.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> shader);
        shader.m_173350_("MainDepthSampler", depth);
        shader.m_173350_("NebulaField", mc.m_91097_().m_118506_(NEBULA_FIELD).m_117963_());
        setMatrix(shader, "InverseProjectionMat", new Matrix4f(projection).invert());
        setMatrix(shader, "InverseViewMat", new Matrix4f(view).invert());
        set3(shader, "CameraPos", (float) camera.f_82479_, (float) camera.f_82480_, (float) camera.f_82481_);
        // The centre keeps the session's x and z but sits 0.05 above the bottom block layer's y.
        set3(shader, "DomainCenter", (float) state.center.f_82479_, state.min.m_123342_() + 0.05F, (float) state.center.f_82481_);
        set3(shader, "RiftAnchor", (float) state.anchor.f_82479_, (float) state.anchor.f_82480_, (float) state.anchor.f_82481_);
        set3(shader, "BoundsMin", state.min.m_123341_(), state.min.m_123342_(), state.min.m_123343_());
        // Block maximums are inclusive, so one is added to reach the far faces; min 10 and max 12
        // give bounds 10 to 13, three blocks wide.
        set3(shader, "BoundsMax", state.max.m_123341_() + 1, state.max.m_123342_() + 1, state.max.m_123343_() + 1);
        set1(shader, "StageTime", state.stageTime(event.getPartialTick()));
        // Collapse is reported only after completion; before that it stays 0.
        set1(shader, "CollapseProgress", state.completed() ? state.collapseProgress(event.getPartialTick()) : 0.0F);
        set1(shader, "ExplosionProgress", state.explosionProgress(event.getPartialTick()));
        set1(shader, "FailureFade", state.failureFade(event.getPartialTick()));
        // A client option value times 24, never below 1024: 48 gives 1152, while 42 or less gives
        // 1024.
        set1(shader, "EffectRadius", Math.max(1024.0F, mc.f_91066_.m_193772_() * 24.0F));
        // A null detector result counts as false; with a shader pack active the exclusion is 1.25,
        // otherwise 0.
        set1(shader, "NearCameraExclusion", Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()) ? 1.25F : 0.0F);

        // Full-screen quad in clip space; the shader reconstructs world positions from depth.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        buffer.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        buffer.m_5483_(1.0, -1.0, 0.0).m_5752_();
        buffer.m_5483_(1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();

        // Writes back the matrices copied before drawing and returns depth and blend state to
        // defaults.
        RenderSystem.getProjectionMatrix().set(savedProjection);
        RenderSystem.getModelViewMatrix().set(savedView);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    // Uses the depth texture of the currently bound read framebuffer, falling back to the main render target.
    private static int currentDepthTexture(Minecraft mc) {
        // Starts at -1 so a failed query or a non-texture attachment leads to the fallback.
        int texture = -1;
        try {
            int fbo = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            // Binding 0 is the default framebuffer, which is not queried here, so the main target
            // is used instead.
            if (fbo != 0) {
                int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                // A renderbuffer depth attachment cannot be sampled, so only a texture attachment
                // is taken.
                if (type == GL30.GL_TEXTURE) {
                    texture = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return texture > 0 ? texture : mc.m_91385_().m_83980_();
    }

    /**
     * Each setter writes only when the shader declares the uniform, so missing uniforms are
     * skipped.
     */
    private static void setMatrix(ShaderInstance s, String n, Matrix4f v) {
        if (s.m_173356_(n) != null) {
            s.m_173356_(n).m_5679_(v);
        }
    }

    private static void set1(ShaderInstance s, String n, float v) {
        if (s.m_173356_(n) != null) {
            s.m_173356_(n).m_5985_(v);
        }
    }


    private static void set3(ShaderInstance s, String n, float x, float y, float z) {
        if (s.m_173356_(n) != null) {
            s.m_173356_(n).m_5889_(x, y, z);
        }
    }
}
