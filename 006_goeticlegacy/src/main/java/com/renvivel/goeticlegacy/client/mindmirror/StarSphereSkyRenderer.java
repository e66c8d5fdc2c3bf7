/*
 * Draws a star and aurora sky as a shader-filled sphere, but only when the star-sphere option is
 * on and the night blend is above a small threshold. The constructor builds one static sphere
 * buffer, and both draw paths reuse it. renderSky draws with the current RenderSystem matrices as
 * opaque geometry that writes depth. renderAtAfterLevel swaps in a caller projection and an
 * identity model-view, draws blended without writing depth, then restores both matrices. Both
 * paths set the same uniforms through setAuroraStarSkyUniforms right before drawing, and close
 * releases the buffer.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;
import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtSkyEventDirector;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * 星空球体天空层，仅在夜晚强度超过阈值时渲染。
 */
@OnlyIn(Dist.CLIENT)
public class StarSphereSkyRenderer {

    /**
     * These three textures go to the NebulaField, AuroraRidges and NightCloudField samplers on
     * every draw; the third is read from the day_cloud_field image.
     */
    private static final ResourceLocation NEBULA_FIELD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/nebula_field.png");
    private static final ResourceLocation AURORA_RIDGES_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/aurora_ridges.png");
    private static final ResourceLocation NIGHT_CLOUD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field.png");

    /**
     * With 32 latitude and 32 longitude bands the mesh has 32×32×2 = 2048 triangles, or 6144
     * vertices, since no vertex is shared.
     */
    private static final float SPHERE_RADIUS = 110.0f;
    private static final int SPHERE_LAT = 32;
    private static final int SPHERE_LON = 32;

    /**
     * Drawing needs nightBlend strictly above this value: 0.03 itself is skipped and 0.031 is
     * drawn.
     */
    private static final float NIGHT_LAYER_VISIBLE_THRESHOLD = 0.03f;

    /**
     * Null after close; both render methods test it first, so a closed renderer draws nothing.
     */
    private VertexBuffer sphereBuffer;

    public StarSphereSkyRenderer() {
        buildSphere();
    }

    /**
     * 夜晚强度，用作判断"是否绘制星空层"的门闸。
     */
    private static float computeNightBlend(float gameTime) {
        return MindCourtSkyTime.nightBlend(gameTime);
    }

    /**
     * The gates run in order (buffer present, option on, nightBlend above threshold, shader
     * loaded), so the cheap checks come before the shader lookup.
     */
    public void renderSky(ClientLevel level, float partialTick, Camera camera) {
        if (sphereBuffer == null) return;
        if (!ClientSkyConfig.starSphere()) return;

        // Adding partialTick gives a fractional time, so time-driven uniforms move smoothly
        // between ticks.
        float gameTime = level.m_46467_() + partialTick;
        float nightBlend = computeNightBlend(gameTime);
        if (nightBlend <= NIGHT_LAYER_VISIBLE_THRESHOLD) return;

        ShaderInstance shader = ModShaders.getAuroraStarSkyShader();
        if (shader == null) return;

        Matrix4f projectionMatrix = RenderSystem.getProjectionMatrix();
        PoseStack poseStack = new PoseStack();
        // Only a copy of the model-view reaches the PoseStack, so RenderSystem's own matrix object
        // is not handed over.
        poseStack.m_252931_(new Matrix4f(RenderSystem.getModelViewMatrix()));

        VertexBuffer.m_85931_();
        // Opaque pass: blending is off, culling is off so every triangle is drawn whatever its
        // winding, and depth is written and tested with LEQUAL.
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);

        setAuroraStarSkyUniforms(shader, gameTime, partialTick, nightBlend, camera);
        sphereBuffer.m_85921_();
        sphereBuffer.m_253207_(poseStack.m_85850_().m_252922_(), projectionMatrix, shader);
        VertexBuffer.m_85931_();

        // Culling and depth writes are turned back on, while blending stays disabled.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** 以事件投影矩阵在 after-level 阶段绘制球体 */
    public void renderAtAfterLevel(ClientLevel level, float partialTick, Camera camera, Matrix4f eventProjection) {
        if (sphereBuffer == null) return;
        if (!ClientSkyConfig.starSphere()) return;
        float gameTime = level.m_46467_() + partialTick;
        float nightBlend = computeNightBlend(gameTime);
        if (nightBlend <= NIGHT_LAYER_VISIBLE_THRESHOLD) return;

        ShaderInstance starShader = ModShaders.getAuroraStarSkyShader();
        if (starShader == null) return;

        // Copies are kept because the live matrices are overwritten below; if they were not
        // restored at the end, later rendering would keep eventProjection and the identity
        // model-view.
        Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());

        RenderSystem.getProjectionMatrix().set(eventProjection);
        // An identity model-view keeps the sphere centred on the view origin with no rotation, so
        // the view direction reaches the shader only through the yaw, pitch and view-bob uniforms.
        RenderSystem.getModelViewMatrix().identity();

        VertexBuffer.m_85931_();
        RenderSystem.enableDepthTest();
        // The sky is blended over the existing colour by the shader's output alpha; the alpha
        // uniform itself is fixed at 1.0.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.disableCull();
        // Depth is tested but not written, so the sphere hides nothing drawn after it.
        RenderSystem.depthMask(false);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);

        sphereBuffer.m_85921_();
        // All four colour channels are enabled before the draw, so a mask left by an earlier pass
        // cannot block the sky.
        GlStateManager._colorMask(true, true, true, true);
        RenderSystem.depthMask(false);
        setAuroraStarSkyUniforms(starShader, gameTime, partialTick, nightBlend, camera);
        sphereBuffer.m_253207_(new Matrix4f(RenderSystem.getModelViewMatrix()),
                RenderSystem.getProjectionMatrix(), starShader);
        VertexBuffer.m_85931_();

        // The saved copies are written back into the same matrix objects, and then blend, cull and
        // depth-write state are reset.
        RenderSystem.getModelViewMatrix().set(savedMV);
        RenderSystem.getProjectionMatrix().set(savedProj);

        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * Binds the three textures to their samplers, then sets each uniform whose ModShaders field is
     * non-null, so an absent uniform is skipped instead of throwing. Time-based values come from
     * gameTime, and view values come from the camera and partialTick.
     */
    private void setAuroraStarSkyUniforms(ShaderInstance shader, float gameTime, float partialTick,
                                          float nightBlend, Camera camera) {
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_174784_(NEBULA_FIELD_TEXTURE);
        shader.m_173350_("NebulaField",
                textureManager.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());
        textureManager.m_174784_(AURORA_RIDGES_TEXTURE);
        shader.m_173350_("AuroraRidges",
                textureManager.m_118506_(AURORA_RIDGES_TEXTURE).m_117963_());
        textureManager.m_174784_(NIGHT_CLOUD_TEXTURE);
        shader.m_173350_("NightCloudField",
                textureManager.m_118506_(NIGHT_CLOUD_TEXTURE).m_117963_());

        if (ModShaders.auroraStarSkyGameTime != null) {
            ModShaders.auroraStarSkyGameTime.m_5985_(
                    PersonalCourtSkyEventDirector.internalMotionTime(gameTime));
        }
        if (ModShaders.auroraStarSkyAlpha != null) {
            ModShaders.auroraStarSkyAlpha.m_5985_(1.0f);
        }

        if (ModShaders.auroraStarSkyColorTint != null) {
            // Fixed tint with R 0.4, G 0.5 and B 1.0, the same on both draw paths.
            ModShaders.auroraStarSkyColorTint.m_5889_(0.4f, 0.5f, 1.0f);
        }
        if (ModShaders.auroraStarSkyCourtColor != null) {
            ModShaders.auroraStarSkyCourtColor.m_5985_(PersonalCourtSkyEventDirector.skyColorAmount());
        }
        if (ModShaders.auroraStarSkyNightBlend != null) {
            // This is the nightBlend that already passed the visibility gate, so the shader always
            // receives a value above 0.03.
            ModShaders.auroraStarSkyNightBlend.m_5985_(nightBlend);
        }
        if (ModShaders.auroraStarSkyStarAngle != null) {
            ModShaders.auroraStarSkyStarAngle.m_5985_(MindCourtSkyTime.starAngle(gameTime));
        }
        if (ModShaders.auroraStarSkyTimeFlow != null) {
            ModShaders.auroraStarSkyTimeFlow.m_5985_(PersonalCourtSkyEventDirector.timeIgnitionFlow());
        }
        if (ModShaders.auroraStarSkyTimeVelocity != null) {
            ModShaders.auroraStarSkyTimeVelocity.m_5985_(PersonalCourtSkyEventDirector.timeIgnitionVelocity());
        }
        if (ModShaders.auroraStarSkyMoonDirection != null) {
            ModShaders.auroraStarSkyMoonDirection.m_5889_(
                    MindCourtSkyTime.moonX(gameTime),
                    MindCourtSkyTime.moonY(gameTime),
                    MindCourtSkyTime.moonZ(gameTime));
        }

        // Sun 方向
        if (ModShaders.auroraStarSkySunDirection != null) {
            ModShaders.auroraStarSkySunDirection.m_5889_(
                    MindCourtSkyTime.sunX(gameTime),
                    MindCourtSkyTime.sunY(gameTime),
                    MindCourtSkyTime.sunZ(gameTime));
        }

        // 玩家视角（弧度）
        float yaw = -camera.m_90590_() * 0.017453292f;
        // Both angles are negated and multiplied by π/180; for example a camera value of 90
        // becomes -1.5708.
        float pitch = -camera.m_90589_() * 0.017453292f;
        if (ModShaders.auroraStarSkyYaw != null) ModShaders.auroraStarSkyYaw.m_5985_(yaw);
        if (ModShaders.auroraStarSkyPitch != null) ModShaders.auroraStarSkyPitch.m_5985_(pitch);

        // The view-bob depends only on partialTick, not gameTime, and reaches the shader as a
        // two-component value (roll, pitch).
        MindCourtSkyTime.ViewBob viewBob = MindCourtSkyTime.skyViewBob(partialTick);
        if (ModShaders.auroraStarSkyViewBob != null) {
            ModShaders.auroraStarSkyViewBob.m_7971_(viewBob.roll(), viewBob.pitch());
        }

    }

    /**
     * Tessellates the sphere. θ runs from 0 to π with y = R·cosθ, so band 0 starts at the top (y =
     * 110) and lat 16 (θ = π/2) is the equator (y = 0). φ runs from 0 to 2π around y. Each cell
     * emits two unshared triangles, and the result is uploaded to a static buffer after any
     * earlier buffer has been closed.
     */
    private void buildSphere() {
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();

        if (sphereBuffer != null) sphereBuffer.close();

        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);

        for (int lat = 0; lat < SPHERE_LAT; ++lat) {
            float theta1 = (float) lat / SPHERE_LAT * (float) Math.PI;
            float theta2 = (float) (lat + 1) / SPHERE_LAT * (float) Math.PI;
            float sinT1 = Mth.m_14031_(theta1), cosT1 = Mth.m_14089_(theta1);
            float sinT2 = Mth.m_14031_(theta2), cosT2 = Mth.m_14089_(theta2);

            for (int lon = 0; lon < SPHERE_LON; ++lon) {
                float phi1 = (float) lon / SPHERE_LON * (float) Math.PI * 2.0f;
                float phi2 = (float) (lon + 1) / SPHERE_LON * (float) Math.PI * 2.0f;
                float sinP1 = Mth.m_14031_(phi1), cosP1 = Mth.m_14089_(phi1);
                float sinP2 = Mth.m_14031_(phi2), cosP2 = Mth.m_14089_(phi2);

                float x1 = SPHERE_RADIUS * sinT1 * cosP1;
                float y1 = SPHERE_RADIUS * cosT1;
                float z1 = SPHERE_RADIUS * sinT1 * sinP1;

                float x2 = SPHERE_RADIUS * sinT1 * cosP2;
                float y2 = SPHERE_RADIUS * cosT1;
                float z2 = SPHERE_RADIUS * sinT1 * sinP2;

                float x3 = SPHERE_RADIUS * sinT2 * cosP1;
                float y3 = SPHERE_RADIUS * cosT2;
                float z3 = SPHERE_RADIUS * sinT2 * sinP1;

                float x4 = SPHERE_RADIUS * sinT2 * cosP2;
                float y4 = SPHERE_RADIUS * cosT2;
                float z4 = SPHERE_RADIUS * sinT2 * sinP2;

                // The triangles use corners 1,3,2 and 2,3,4; in the top and bottom bands two
                // corners fall on the pole, so one triangle of each cell there has zero area.
                builder.m_5483_(x1, y1, z1).m_5752_();
                builder.m_5483_(x3, y3, z3).m_5752_();
                builder.m_5483_(x2, y2, z2).m_5752_();

                builder.m_5483_(x2, y2, z2).m_5752_();
                builder.m_5483_(x3, y3, z3).m_5752_();
                builder.m_5483_(x4, y4, z4).m_5752_();
            }
        }

        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        sphereBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        sphereBuffer.m_85921_();
        sphereBuffer.m_231221_(rendered);
        VertexBuffer.m_85931_();
    }

    /**
     * Frees the buffer and nulls the field, so later render calls return early and a second close
     * does nothing.
     */
    public void close() {
        if (sphereBuffer != null) {
            sphereBuffer.close();
            sphereBuffer = null;
        }
    }
}
