/*
 * Draws the atmosphere and cloud sky by running a shader over a dense sphere whenever the
 * atmosphere option is on and the shader is loaded, at any time of day. The constructor uploads
 * the sphere once. renderSky draws it with the current RenderSystem matrices between the
 * SHADERTOY_SKYBOX render type's two calls. renderAtAfterLevel swaps in a caller projection and an
 * identity model-view, then restores both afterwards. Before each draw, setUniforms picks the
 * cloud texture and quality from the client sky options and sends sun, time, camera and
 * court-colour values to the shader.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;
import com.renvivel.goeticlegacy.client.personalcourt.PersonalCourtSkyEventDirector;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class ShadertoySkyboxRenderer {

    /**
     * Radius 100 with 96×96 bands gives 96×96×2 = 18432 triangles, or 55296 unshared vertices.
     */
    private static final float SPHERE_RADIUS = 100.0f;
    private static final int SPHERE_LAT = 96;
    private static final int SPHERE_LON = 96;
    /**
     * There are two cloud noise images, and setUniforms picks the low one when the cloud quality
     * is below 0.70.
     */
    private static final ResourceLocation CLOUD_NOISE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field.png");
    private static final ResourceLocation LOW_CLOUD_NOISE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/day_cloud_field_low.png");

    private VertexBuffer skyboxBuffer;

    public ShadertoySkyboxRenderer() {
        buildSkybox();
    }

    /**
     * There is no night check here, so the atmosphere draws whenever its option and shader allow
     * it.
     */
    public void renderSky(ClientLevel level, float partialTick, Camera camera) {
        if (skyboxBuffer == null) return;
        if (!ClientSkyConfig.atmosphere()) return;

        ShaderInstance shader = ModShaders.getShadertoySkyboxShader();
        if (shader == null) return;

        float gameTime = level.m_46467_() + partialTick;

        RenderType renderType = ModRenderTypes.SHADERTOY_SKYBOX;

        // The render type's two calls bracket the draw, so the state SHADERTOY_SKYBOX applies
        // covers just this buffer.
        renderType.m_110185_();
        VertexBuffer.m_85931_();

        setUniforms(shader, gameTime, partialTick, camera);
        skyboxBuffer.m_85921_();
        // The model-view is passed as a new copy, so the draw gets its own matrix rather than
        // RenderSystem's object.
        skyboxBuffer.m_253207_(new Matrix4f(RenderSystem.getModelViewMatrix()),
                RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.m_85931_();

        renderType.m_110188_();
    }

    public void renderAtAfterLevel(ClientLevel level, float partialTick, Camera camera, Matrix4f eventProjection) {
        if (skyboxBuffer == null) return;
        if (!ClientSkyConfig.atmosphere()) return;

        ShaderInstance shader = ModShaders.getShadertoySkyboxShader();
        if (shader == null) return;

        float gameTime = level.m_46467_() + partialTick;
        // Saved copies are restored at the end; without that step, later rendering would keep
        // eventProjection and the identity model-view.
        Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());

        // The identity model-view centres the sphere on the view origin with no rotation, so the
        // view direction comes only from the yaw, pitch and view-bob uniforms.
        RenderSystem.getModelViewMatrix().identity();
        RenderSystem.getProjectionMatrix().set(eventProjection);

        RenderType renderType = ModRenderTypes.SHADERTOY_SKYBOX;
        VertexBuffer.m_85931_();
        // Opaque pass: with blending off the sky replaces the colour beneath it, and with culling
        // off the inside of the sphere is drawn whatever its winding.
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);

        setUniforms(shader, gameTime, partialTick, camera);
        renderType.m_110185_();
        // This is set after the render type's call, so this depth-write setting is the one in
        // effect for the draw.
        RenderSystem.depthMask(false);
        skyboxBuffer.m_85921_();
        skyboxBuffer.m_253207_(new Matrix4f(RenderSystem.getModelViewMatrix()),
                RenderSystem.getProjectionMatrix(), shader);
        renderType.m_110188_();
        VertexBuffer.m_85931_();

        RenderSystem.getModelViewMatrix().set(savedMV);
        RenderSystem.getProjectionMatrix().set(savedProj);

        // Blending is turned off, and culling and depth writes are turned back on, once the
        // matrices are restored.
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * Works out cloud quality from the sky options, binds the matching noise texture to
     * CloudNoise, then sets each uniform whose ModShaders field is non-null.
     */
    private void setUniforms(ShaderInstance shader, float gameTime, float partialTick, Camera camera) {
        // With clouds off the value is 0.0 whatever the quality; otherwise the switch covers LOW,
        // MEDIUM and HIGH with no default branch.
        float cloudQuality = ClientSkyConfig.clouds()
                ? switch (ClientSkyConfig.quality()) {
                    case LOW -> 0.45f;
                    case MEDIUM -> 0.72f;
                    case HIGH -> 1.0f;
                }
                : 0.0f;
        // For example, LOW gives 0.45 and clouds off gives 0.0, both below 0.70, so both use the
        // low texture; MEDIUM (0.72) and HIGH (1.0) use the full one.
        ResourceLocation cloudTexture = cloudQuality < 0.70f ? LOW_CLOUD_NOISE_TEXTURE : CLOUD_NOISE_TEXTURE;

        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_174784_(cloudTexture);
        AbstractTexture cloudField = textureManager.m_118506_(cloudTexture);
        cloudField.m_117960_(true, false);
        shader.m_173350_("CloudNoise", cloudField.m_117963_());

        if (ModShaders.shadertoySkyboxAlpha != null) {
            ModShaders.shadertoySkyboxAlpha.m_5985_(1.0f);
        }

        if (ModShaders.shadertoySkyboxSunDirection != null) {
            ModShaders.shadertoySkyboxSunDirection.m_5889_(
                    MindCourtSkyTime.sunX(gameTime),
                    MindCourtSkyTime.sunY(gameTime),
                    MindCourtSkyTime.sunZ(gameTime));
        }
        if (ModShaders.shadertoySkyboxNightBlend != null) {
            // Unlike the star sphere, nightBlend is passed on without any check, so values at or
            // below 0.03 also reach this shader.
            ModShaders.shadertoySkyboxNightBlend.m_5985_(MindCourtSkyTime.nightBlend(gameTime));
        }
        if (ModShaders.shadertoySkyboxTimeFlow != null) {
            ModShaders.shadertoySkyboxTimeFlow.m_5985_(PersonalCourtSkyEventDirector.timeIgnitionFlow());
        }
        if (ModShaders.shadertoySkyboxCloudTime != null) {
            // The motion time is scaled down, so a motion time of 1000 becomes a cloud time of 12.
            ModShaders.shadertoySkyboxCloudTime.m_5985_(PersonalCourtSkyEventDirector.internalMotionTime(gameTime) * 0.012f);
        }
        if (ModShaders.shadertoySkyboxCloudQuality != null) {
            ModShaders.shadertoySkyboxCloudQuality.m_5985_(cloudQuality);
        }

        // The same degree-to-radian conversion as the star sphere; a yaw of 180 becomes -3.1416.
        float yaw = -camera.m_90590_() * 0.017453292f;
        float pitch = -camera.m_90589_() * 0.017453292f;

        if (ModShaders.shadertoySkyboxYaw != null) {
            ModShaders.shadertoySkyboxYaw.m_5985_(yaw);
        }
        if (ModShaders.shadertoySkyboxPitch != null) {
            ModShaders.shadertoySkyboxPitch.m_5985_(pitch);
        }

        MindCourtSkyTime.ViewBob viewBob = MindCourtSkyTime.skyViewBob(partialTick);
        if (ModShaders.shadertoySkyboxViewBob != null) {
            ModShaders.shadertoySkyboxViewBob.m_7971_(viewBob.roll(), viewBob.pitch());
        }
        if (ModShaders.shadertoySkyboxCourtColor != null) {
            ModShaders.shadertoySkyboxCourtColor.m_5985_(PersonalCourtSkyEventDirector.skyColorAmount());
        }
    }

    /**
     * Uses the same latitude/longitude tessellation as the star sphere, but with radius 100 and 96
     * bands each way. θ steps by π/96 from the top (y = 100) downward, and φ steps by 2π/96 around
     * y. Each cell gets two unshared triangles, and any previous buffer is closed before the
     * static upload.
     */
    private void buildSkybox() {
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();

        if (skyboxBuffer != null) skyboxBuffer.close();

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

                builder.m_5483_(x1, y1, z1).m_5752_();
                builder.m_5483_(x3, y3, z3).m_5752_();
                builder.m_5483_(x2, y2, z2).m_5752_();

                builder.m_5483_(x2, y2, z2).m_5752_();
                builder.m_5483_(x3, y3, z3).m_5752_();
                builder.m_5483_(x4, y4, z4).m_5752_();
            }
        }

        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        skyboxBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        skyboxBuffer.m_85921_();
        skyboxBuffer.m_231221_(rendered);
        VertexBuffer.m_85931_();
    }

    /**
     * Frees the buffer and nulls the field, so both render methods return early afterwards and
     * repeated calls do nothing.
     */
    public void close() {
        if (skyboxBuffer != null) {
            skyboxBuffer.close();
            skyboxBuffer = null;
        }
    }
}
