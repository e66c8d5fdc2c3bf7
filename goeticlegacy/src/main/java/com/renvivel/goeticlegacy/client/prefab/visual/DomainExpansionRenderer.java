/*
 * Composites a full-screen shader effect for the active domain states once the level has finished
 * drawing. render checks that there are states, a shader, a level, a depth texture and that
 * domains are enabled. If the ground-window renderer is ready, it hands the frame to that
 * renderer. Otherwise it switches off depth testing, sets alpha blending, fills the shader's
 * uniforms through bindDomains, draws one screen-covering quad and then restores the matrices and
 * GL state. ArcaneTowerGroundRenderer runs last on both paths.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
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

import java.util.List;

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
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Registered on the client-side Forge event bus, so the static handler below is called with no
 * instance.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class DomainExpansionRenderer {
    /**
     * Textures bound to the NebulaField, AuroraRidges and NightCloudField samplers on every
     * bindDomains call.
     */
    private static final ResourceLocation NEBULA_FIELD =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
    private static final ResourceLocation AURORA_RIDGES =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/aurora_ridges.png");
    private static final ResourceLocation NIGHT_CLOUD_FIELD =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field.png");

    /**
     * Holds only static members, so instances are not created.
     */
    private DomainExpansionRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for many stages, and this filter makes the pass run once per frame,
        // after the whole level is drawn.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            render(event);
        }
    }

    public static void render(RenderLevelStageEvent event) {
        float partialTick = event.getPartialTick();
        List<PrefabVisualDirector.State> states = PrefabVisualDirector.domains();
        ShaderInstance shader = ModShaders.getDomainExpansionShader();
        Minecraft mc = Minecraft.m_91087_();
        // Returns early, before any GL state changes, so a missing shader, no loaded level or
        // disabled domains leaves the frame untouched.
        if (states.isEmpty() || shader == null || mc.f_91073_ == null || !PrefabVisualDirector.domainEnabled()) {
            return;
        }

        // The first state is the primary domain whose values fill the single-value uniforms.
        PrefabVisualDirector.State state = states.get(0);
        state.opacity(partialTick);
        // A value of zero or below means no depth texture could be found, and the pass is skipped
        // because the shader is given depth as a sampler.
        int depthTexture = currentDepthTexture(mc);
        if (depthTexture <= 0) {
            return;
        }

        // When the ground-window path is ready it replaces the full-screen pass and returns, but
        // the tower ground renderer still runs on this path as well.
        if (PrefabGroundWindowRenderer.ready()) {
            PrefabGroundWindowRenderer.render(event, states, depthTexture);
            ArcaneTowerGroundRenderer.render(event, states);
            return;
        }

        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Camera cameraObject = event.getCamera();
        Matrix4f view = new Matrix4f()
            .rotate(Axis.f_252529_.m_252977_(cameraObject.m_90589_()))
            .rotate(Axis.f_252436_.m_252977_(cameraObject.m_90590_() + 180.0F));
        // Copies are kept so the RenderSystem projection and model-view matrices can be reset
        // after the shader pass.
        Matrix4f savedProjection = new Matrix4f(projection);
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Vec3 camera = cameraObject.m_90583_();

        // With depth test and depth writes off, the quad is not clipped by scene depth and writes
        // none, and the scene depth reaches the shader as MainDepthSampler instead.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> shader);

        // Uniforms must be filled before the draw, because drawFullscreen only submits geometry.
        bindDomains(shader, event, states, depthTexture);
        drawFullscreen(shader);

        shader.m_173362_();
        // Puts the saved matrices back and returns depth and blend to their defaults, so later
        // rendering in the frame sees the usual state.
        RenderSystem.getProjectionMatrix().set(savedProjection);
        RenderSystem.getModelViewMatrix().set(savedView);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        ArcaneTowerGroundRenderer.render(event, states);
    }

    /**
     * Fills every uniform the domain shader may read. Single-value uniforms come from the first
     * state, and the indexed arrays hold one entry per state. The view matrix only rotates, from
     * two camera angles with 180 degrees added to the second, and the translation is sent
     * separately as CameraPos.
     */
    static void bindDomains(ShaderInstance shader, RenderLevelStageEvent event, List<PrefabVisualDirector.State> states, int depthTexture) {
        Minecraft mc = Minecraft.m_91087_();
        PrefabVisualDirector.State state = states.get(0);
        float partialTick = event.getPartialTick();
        float opacity = state.opacity(partialTick);
        Vec3 camera = event.getCamera().m_90583_();
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f view = new Matrix4f()
            .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
            .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
        shader.m_173350_("MainDepthSampler", depthTexture);
        TextureManager textures = mc.m_91097_();
        textures.m_174784_(NEBULA_FIELD);
        shader.m_173350_("NebulaField", textures.m_118506_(NEBULA_FIELD).m_117963_());
        textures.m_174784_(AURORA_RIDGES);
        shader.m_173350_("AuroraRidges", textures.m_118506_(AURORA_RIDGES).m_117963_());
        textures.m_174784_(NIGHT_CLOUD_FIELD);
        shader.m_173350_("NightCloudField", textures.m_118506_(NIGHT_CLOUD_FIELD).m_117963_());
        int structureMask = state.structureMaskTextureId();
        // JOML invert works in place, which is why projection and view are local copies and the
        // event's matrix is not changed.
        setMatrix(shader, "InverseProjectionMat", projection.invert());
        setMatrix(shader, "InverseViewMat", view.invert());
        set3(shader, "CameraPos", (float)camera.f_82479_, (float)camera.f_82480_, (float)camera.f_82481_);
        // The centre takes x and z from center, but its y is the origin block's y lifted by 0.05.
        set3(shader, "DomainCenter", (float)state.center.f_82479_, state.origin.m_123342_() + 0.05F, (float)state.center.f_82481_);
        set3(shader, "BoundsMin", state.min.m_123341_(), state.min.m_123342_(), state.min.m_123343_());
        // One is added to each max coordinate so the box reaches the far face of the max block.
        // For example, a max x of 10 is sent as 11.
        set3(shader, "BoundsMax", state.max.m_123341_() + 1.0F, state.max.m_123342_() + 1.0F, state.max.m_123343_() + 1.0F);
        // A mask texture id of zero or below counts as no mask, and the flag is set to 0.
        set1(shader, "MaskEnabled", structureMask > 0 ? 1.0F : 0.0F);
        set2(shader, "MaskTextureSize", state.maskWidth(), state.maskHeight());
        set3(shader, "MaskVolumeSize", state.maskSizeX(), state.maskSizeY(), state.maskSizeZ());
        set1(shader, "TargetRadius", state.domainRadius());
        set1(shader, "Progress", state.boundedProgress(partialTick));
        set1(shader, "Opacity", opacity);
        // GameTime and SequenceTime both receive the state's sequence time, and the sun and moon
        // directions below are derived from that same value.
        float gameTime = state.sequenceTime(partialTick);
        set1(shader, "GameTime", gameTime);
        set1(shader, "SequenceStyle", state.domainScope());
        set1(shader, "SequenceTime", gameTime);
        // Has a floor of 2048. Otherwise it is the options value times 32, so 96 gives 3072 and
        // any value up to 64 gives 2048.
        set1(shader, "EffectRadius", Math.max(2048.0F, mc.f_91066_.m_193772_() * 32.0F));
        set1(shader, "DomainSpinAngle", state.spinAngle(partialTick));
        set1(shader, "EffectQuality", 3.0F);
        set1(shader, "ExitProgress", state.exitProgress(partialTick));
        set1(shader, "ShockProgress", state.shockProgress(partialTick));
        set3(shader, "ShockCenter", (float)state.center.f_82479_, (float)state.center.f_82480_, (float)state.center.f_82481_);
        // Boolean.TRUE.equals treats a null result from the detector as false, which gives 0.
        set1(shader, "NearCameraExclusion", Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive()) ? 1.25F : 0.0F);
        set3(shader, "ColorTint", 0.4F, 0.5F, 1.0F);
        set1(shader, "NightBlend", 1.0F);
        set1(shader, "StarAngle", 0.0F);
        set3(shader, "MoonDirection", MindCourtSkyTime.moonX(gameTime), MindCourtSkyTime.moonY(gameTime), MindCourtSkyTime.moonZ(gameTime));
        set3(shader, "SunDirection", MindCourtSkyTime.sunX(gameTime), MindCourtSkyTime.sunY(gameTime), MindCourtSkyTime.sunZ(gameTime));
        set1(shader, "DomainCount", states.size());
        // Every one of the eight DomainMask samplers starts on the depth texture, so slots with no
        // domain still point at a real texture.
        for (int i = 0; i < 8; i++) {
            shader.m_173350_("DomainMask" + i, depthTexture);
        }
        // Each array entry packs an extra value into w: radius, mask flag, scope, mask width, spin
        // angle, shock progress, exit progress and mask height, in the order of the arrays below.
        for (int i = 0; i < states.size(); i++) {
            PrefabVisualDirector.State domain = states.get(i);
            int mask = domain.structureMaskTextureId();
            // A domain without a structure mask keeps the depth texture in its slot.
            shader.m_173350_("DomainMask" + i, mask > 0 ? mask : depthTexture);
            float time = domain.sequenceTime(partialTick);
            set4(shader, "DomainCenters[" + i + "]", (float)domain.center.f_82479_, domain.origin.m_123342_() + 0.05F, (float)domain.center.f_82481_, domain.domainRadius());
            set4(shader, "DomainBoundsMin[" + i + "]", domain.min.m_123341_(), domain.min.m_123342_(), domain.min.m_123343_(), mask > 0 ? 1.0F : 0.0F);
            set4(shader, "DomainBoundsMax[" + i + "]", domain.max.m_123341_() + 1.0F, domain.max.m_123342_() + 1.0F, domain.max.m_123343_() + 1.0F, domain.domainScope());
            set4(shader, "DomainMaskSizes[" + i + "]", domain.maskSizeX(), domain.maskSizeY(), domain.maskSizeZ(), domain.maskWidth());
            set4(shader, "DomainTimes[" + i + "]", domain.boundedProgress(partialTick), domain.opacity(partialTick), time, domain.spinAngle(partialTick));
            set4(shader, "DomainShock[" + i + "]", (float)domain.center.f_82479_, (float)domain.center.f_82480_, (float)domain.center.f_82481_, domain.shockProgress(partialTick));
            set4(shader, "DomainMoon[" + i + "]", MindCourtSkyTime.moonX(time), MindCourtSkyTime.moonY(time), MindCourtSkyTime.moonZ(time), domain.exitProgress(partialTick));
            set4(shader, "DomainSun[" + i + "]", MindCourtSkyTime.sunX(time), MindCourtSkyTime.sunY(time), MindCourtSkyTime.sunZ(time), domain.maskHeight());
        }
    }

    /**
     * Draws one quad from the four corners of the square from -1 to 1 at z 0, in the order
     * top-left, bottom-left, bottom-right, top-right. Only positions are written, with no colour
     * or UV.
     */
    static void drawFullscreen(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1.0, 1.0, 0.0f).m_5752_();
        buffer.m_5483_(-1.0, -1.0, 0.0f).m_5752_();
        buffer.m_5483_(1.0, -1.0, 0.0f).m_5752_();
        buffer.m_5483_(1.0, 1.0, 0.0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        shader.m_173362_();
    }

    /**
     * Returns the texture attached to the currently bound draw framebuffer when that attachment is
     * a texture. A framebuffer id of 0, an attachment of another type or a RuntimeException from
     * the GL queries falls through to the texture id taken from mc.
     */
    private static int currentDepthTexture(Minecraft mc) {
        int texture = -1;
        try {
            // Use the depth texture attached to the bound draw framebuffer, if any.
            int fbo = GL30.glGetInteger(36010);
            if (fbo != 0) {
                int type = GL30.glGetFramebufferAttachmentParameteri(36008, 36096, 36048);
                if (type == GL11.GL_TEXTURE) {
                    texture = GL30.glGetFramebufferAttachmentParameteri(36008, 36096, 36049);
                }
            }
        } catch (RuntimeException ignored) {
        }
        // The value -1 from initialisation, or a zero id, selects the fallback.
        return texture > 0 ? texture : mc.m_91385_().m_83980_();
    }

    /**
     * A lookup that returns null means the shader declares no uniform of that name, and the write
     * is skipped. set1, set2 and set3 follow the same pattern.
     */
    private static void setMatrix(ShaderInstance shader, String name, Matrix4f value) {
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

    /**
     * Writes four floats to one uniform. It is used for the indexed array entries such as
     * DomainCenters[0].
     */
    private static void set4(ShaderInstance shader, String name, float x, float y, float z, float w) {
        Uniform uniform = shader.m_173356_(name);
        uniform.m_5805_(x, y, z, w);
    }
}
