/*
 * Draws one fullscreen quad after the level has rendered, shading it with the domain expansion
 * shader so the effect is composited over the finished scene. The event hook runs only at the
 * AFTER_LEVEL stage. render reads the primary PrefabVisualDirector state and feeds it to the
 * shader as uniforms: bounds, mask, progress, timing and sky directions. It also binds a depth
 * texture found by currentDepthTexture. The blend and depth state is changed for the pass and
 * reset afterwards.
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
import com.renvivel.goeticlegacy.client.mindmirror.MindCourtSkyTime;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

/** Single fullscreen nebula/world reveal pass. */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class DomainExpansionRenderer {
    private static final ResourceLocation NEBULA_FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
    private static final ResourceLocation AURORA_RIDGES = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/aurora_ridges.png");
    private static final ResourceLocation NIGHT_CLOUD_FIELD = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field.png");

    private DomainExpansionRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) render(event);
    }

    public static void render(RenderLevelStageEvent event) {
        float partialTick = event.getPartialTick();
        PrefabVisualDirector.State primary = PrefabVisualDirector.primary();
        ShaderInstance shader = ModShaders.getDomainExpansionShader();
        Minecraft mc = Minecraft.m_91087_();

        // Any missing input skips the whole pass, so no GL state is touched unless everything
        // needed is present.
        if (primary == null || shader == null || mc.f_91073_ == null || !PrefabVisualDirector.domainEnabled()) return;
        float opacity = primary.opacity(partialTick);
        // A nearly invisible frame is skipped rather than drawn at opacity near zero.
        if (opacity <= 0.002F) return;

        int depth = currentDepthTexture(mc);
        if (depth <= 0) return;

        // The copy matters because invert() below changes the matrix in place, and the event's own
        // matrix must stay untouched.
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Camera camera = event.getCamera();
        // The view matrix is built from rotations alone, with no translation, because the camera
        // position goes to the shader separately as CameraPos.
        Matrix4f view = new Matrix4f().rotate(Axis.f_252529_.m_252977_(camera.m_90589_())).rotate(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));
        // Copied before the inversion below, so this still holds the forward projection when it is
        // written back at the end.
        Matrix4f previousProjection = new Matrix4f(projection);
        Matrix4f previousModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Vec3 cam = camera.m_90583_();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> shader);
        shader.m_173350_("MainDepthSampler", depth);
        TextureManager textureManager = mc.m_91097_();
        textureManager.m_174784_(NEBULA_FIELD);
        shader.m_173350_("NebulaField", textureManager.m_118506_(NEBULA_FIELD).m_117963_());
        textureManager.m_174784_(AURORA_RIDGES);
        shader.m_173350_("AuroraRidges", textureManager.m_118506_(AURORA_RIDGES).m_117963_());
        textureManager.m_174784_(NIGHT_CLOUD_FIELD);
        shader.m_173350_("NightCloudField", textureManager.m_118506_(NIGHT_CLOUD_FIELD).m_117963_());
        int structureMaskId = primary.structureMaskTextureId();
        if (structureMaskId > 0) {
            shader.m_173350_("StructureMask", structureMaskId);
        }

        set(shader, "InverseProjectionMat", projection.invert());
        set(shader, "InverseViewMat", view.invert());
        set3(shader, "CameraPos", (float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_);
        // The height comes from origin rather than center, lifted 0.05 above it.
        set3(shader, "DomainCenter", (float) primary.center.f_82479_, primary.origin.m_123342_() + 0.05F, (float) primary.center.f_82481_);
        set3(shader, "BoundsMin", primary.min.m_123341_(), primary.min.m_123342_(), primary.min.m_123343_());
        // One is added to each axis so the upper bound covers the whole last block, e.g. a max
        // block x of 10 gives 11.0.
        set3(shader, "BoundsMax", primary.max.m_123341_() + 1.0F, primary.max.m_123342_() + 1.0F, primary.max.m_123343_() + 1.0F);
        // The shader is told whether a mask exists, since StructureMask is only bound when its id
        // is positive.
        set1(shader, "MaskEnabled", structureMaskId > 0 ? 1.0F : 0.0F);
        set2(shader, "MaskTextureSize", primary.maskWidth(), primary.maskHeight());
        set3(shader, "MaskVolumeSize", primary.maskSizeX(), primary.maskSizeY(), primary.maskSizeZ());
        set1(shader, "TargetRadius", primary.domainRadius());
        set1(shader, "Progress", primary.boundedProgress(partialTick));
        set1(shader, "Opacity", opacity);
        float timeSeconds = primary.sequenceTime(partialTick);
        set1(shader, "GameTime", timeSeconds);
        set1(shader, "SequenceStyle", primary.domainScope());
        set1(shader, "SequenceTime", timeSeconds);
        // The value is never below 2048: an option value of 12 gives 384, which becomes 2048,
        // while 80 gives 2560.
        set1(shader, "EffectRadius", Math.max(2048.0F, mc.f_91066_.m_193772_() * 32.0F));
        set1(shader, "DomainSpinAngle", primary.spinAngle(partialTick));
        set1(shader, "EffectQuality", 3.0F);
        set1(shader, "ExitProgress", primary.exitProgress(partialTick));
        set1(shader, "ShockProgress", primary.shockProgress(partialTick));
        set3(shader, "ShockCenter", (float) primary.center.f_82479_, (float) primary.center.f_82480_, (float) primary.center.f_82481_);
        // Boolean.TRUE.equals treats a null result as false, so the exclusion is only 1.25 when a
        // shader pack is reported active.
        set1(shader, "NearCameraExclusion", Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()) ? 1.25F : 0.0F);
        set3(shader, "ColorTint", 0.40F, 0.50F, 1.00F);
        set1(shader, "NightBlend", 1.0F);
        set1(shader, "StarAngle", 0.0F);
        // Sun and moon follow the shared sky clock.
        set3(shader, "MoonDirection", MindCourtSkyTime.moonX(timeSeconds),
                MindCourtSkyTime.moonY(timeSeconds), MindCourtSkyTime.moonZ(timeSeconds));
        set3(shader, "SunDirection", MindCourtSkyTime.sunX(timeSeconds),
                MindCourtSkyTime.sunY(timeSeconds), MindCourtSkyTime.sunZ(timeSeconds));

        // The four corners span -1 to 1, which fills the screen in clip space, so the shader
        // rebuilds world positions from depth using the inverse matrices.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
        buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
        buffer.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();

        // Restores the matrices and render state changed above, so later rendering is not left
        // without depth writes or with blending on.
        RenderSystem.getProjectionMatrix().set(previousProjection);
        RenderSystem.getModelViewMatrix().set(previousModelView);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Prefers the depth texture attached to the currently bound read framebuffer. It falls back to
     * the main render target's texture when the bound framebuffer is the default one (0) or uses a
     * non-texture attachment. The fallback is also used when the query throws.
     */
    private static int currentDepthTexture(Minecraft mc) {
        int texture = -1;
        try {
            int framebuffer = GL30.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            if (framebuffer != 0) {
                int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                if (type == GL30.GL_TEXTURE) {
                    texture = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                }
            }
        } catch (RuntimeException ignored) {
            // Keep vanilla main-target depth as the fallback.
        }
        return texture > 0 ? texture : mc.m_91385_().m_83980_();
    }

    /**
     * Every set helper skips uniforms the shader does not declare, so a shader without one of
     * these names still draws.
     */
    private static void set(ShaderInstance shader, String name, Matrix4f value) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5679_(value);
    }

    private static void set1(ShaderInstance shader, String name, float value) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5985_(value);
    }

    private static void set2(ShaderInstance shader, String name, float x, float y) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_7971_(x, y);
    }

    private static void set3(ShaderInstance shader, String name, float x, float y, float z) {
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5889_(x, y, z);
    }
}
