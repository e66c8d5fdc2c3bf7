/*
 * Builds a position-only triangle mesh of a sphere of radius 110 once, at construction, and draws
 * it with the aurora star sky shader while the night blend from MindCourtSkyTime is above a small
 * threshold. Both draw paths share the same early exits (no buffer, star sphere turned off in
 * ClientSkyConfig, too little night, no shader) and the same uniform setup. That setup binds three
 * textures and pushes time, sun, moon, camera and sky-event values into the ModShaders uniforms.
 * The second path swaps in the caller's projection and an identity model-view, blends without
 * writing depth, and then puts both matrices back. Once close is called, both draw methods return
 * without drawing.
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

/**
 * Renders a star-sphere sky: a large UV-sphere around the camera drawn with
 * the aurora star sky shader, which samples {@code NebulaField},
 * {@code AuroraRidges} and {@code NightCloudField}.
 *
 * {@link #renderSky} draws with the current matrices; {@link #renderAtAfterLevel}
 * draws with a supplied projection and an identity model-view.
 */
@OnlyIn(Dist.CLIENT)
public class StarSphereSkyRenderer {

    /**
     * Each draw binds this texture and passes its GL id to the shader sampler whose name matches,
     * and the other two textures are handled the same way.
     */
    private static final ResourceLocation NEBULA_FIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/nebula_field.png");
    private static final ResourceLocation AURORA_RIDGES_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/aurora_ridges.png");
    private static final ResourceLocation NIGHT_CLOUD_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/day_cloud_field.png");

    /** Radius of the star sphere. */
    private static final float SPHERE_RADIUS = 110F;
    /** Latitude subdivisions for the sphere. */
    private static final int SPHERE_LAT = 32;
    /** Longitude subdivisions for the sphere. */
    private static final int SPHERE_LON = 32;
    /**
     * At or below this night blend nothing is drawn: 0.03 returns early, while 0.031 draws.
     */
    private static final float NIGHT_LAYER_VISIBLE_THRESHOLD = 0.03F;

    /**
     * GPU mesh owned by this renderer. It is null only after close, and both draw methods test it
     * first.
     */
    private VertexBuffer sphereBuffer;

    public StarSphereSkyRenderer() {
        // Uploads the mesh into a new static VertexBuffer right away rather than on the first
        // draw.
        buildSphere();
    }

    /**
     * Both draw paths get their fade value here, so they test the same number against the
     * threshold.
     */
    private static float computeNightBlend(float gameTime) {
        return MindCourtSkyTime.nightBlend(gameTime);
    }

    /**
     * Render the star sphere sky with the current render matrices.
     */
    public void renderSky(ClientLevel level, float partialTick, Camera camera) {
        if (sphereBuffer == null) return;

        if (!ClientSkyConfig.starSphere()) return;

        // The level's tick counter plus partialTick. For example, tick 1000 at partialTick 0.25
        // gives 1000.25, which smooths motion between ticks.
        float gameTime = level.m_46467_() + partialTick;
        float nightBlend = computeNightBlend(gameTime);
        if (nightBlend <= NIGHT_LAYER_VISIBLE_THRESHOLD) {
            return;
        }

        ShaderInstance shader = ModShaders.getAuroraStarSkyShader();
        if (shader == null) return;

        Matrix4f projectionMatrix = RenderSystem.getProjectionMatrix();
        // A fresh PoseStack seeded with a copy of the model-view, so drawing never touches the
        // live RenderSystem matrix.
        PoseStack poseStack = new PoseStack();
        poseStack.m_252931_(new Matrix4f(RenderSystem.getModelViewMatrix()));

        // Clears any bound vertex buffer before the state changes below.
        VertexBuffer.m_85931_();
        RenderSystem.disableBlend();
        // With culling off, faces are drawn whichever way they point, including from the camera
        // inside the sphere.
        RenderSystem.disableCull();
        // Unlike renderAtAfterLevel, this pass is opaque and writes depth.
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515); // LEQUAL

        setAuroraStarSkyUniforms(shader, gameTime, partialTick, nightBlend, camera);
        sphereBuffer.m_85921_();
        // Uses the pose's matrix, which equals the copied model-view, together with the live
        // projection.
        sphereBuffer.m_253207_(poseStack.m_85850_().m_252922_(), projectionMatrix, shader);
        VertexBuffer.m_85931_();

        // Only culling and the depth mask are set again here. Blending stays off and the depth
        // function stays LEQUAL after return.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * Re-render the star sphere with the given projection matrix and an
     * identity model-view, blended over what is already drawn.
     */
    public void renderAtAfterLevel(ClientLevel level, float partialTick,
                                   Camera camera,
                                   org.joml.Matrix4f eventProjection) {
        if (sphereBuffer == null) return;
        if (!ClientSkyConfig.starSphere()) return;

        float gameTime = level.m_46467_() + partialTick;
        float nightBlend = computeNightBlend(gameTime);
        if (nightBlend <= NIGHT_LAYER_VISIBLE_THRESHOLD) {
            return;
        }
        ShaderInstance starShader = ModShaders.getAuroraStarSkyShader();
        if (starShader == null) return;

        // Save copies, since RenderSystem returns the live matrices.
        org.joml.Matrix4f savedMV = new org.joml.Matrix4f(RenderSystem.getModelViewMatrix());
        org.joml.Matrix4f savedProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());

        // Install the event's projection with an identity model-view
        RenderSystem.getProjectionMatrix().set(eventProjection);
        RenderSystem.getModelViewMatrix().identity();

        // Prepare GL state — alpha blending, depth test without depth writes
        VertexBuffer.m_85931_();
        RenderSystem.enableDepthTest();
        // Standard alpha blending: a fragment with alpha 0.25 adds 25% of its colour over 75% of
        // what is already drawn.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false); // no depth writes
        RenderSystem.depthFunc(515); // LEQUAL
        sphereBuffer.m_85921_();

        // Draw stars
        GlStateManager._colorMask(true, true, true, true);
        RenderSystem.depthMask(false); // don't modify depth buffer
        setAuroraStarSkyUniforms(starShader, gameTime, partialTick, nightBlend, camera);
        // The model-view here is a copy of the identity just installed, so the matrices carry no
        // camera rotation. Yaw and pitch reach the shader only through the uniforms.
        sphereBuffer.m_253207_(
                new Matrix4f(RenderSystem.getModelViewMatrix()),
                RenderSystem.getProjectionMatrix(),
                starShader);
        VertexBuffer.m_85931_();

        // Restore matrices so we don't corrupt later pipeline stages
        RenderSystem.getModelViewMatrix().set(savedMV);
        RenderSystem.getProjectionMatrix().set(savedProj);

        // Restore GL state
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /**
     * Binds the three samplers, then writes each uniform. Every ModShaders uniform field is
     * checked for null on its own, so one missing field does not stop the rest from being set.
     */
    private void setAuroraStarSkyUniforms(ShaderInstance shader, float gameTime, float partialTick,
                                          float nightBlend, Camera camera) {
        TextureManager textureManager = Minecraft.m_91087_().m_91097_();

        textureManager.m_174784_(NEBULA_FIELD_TEXTURE);
        shader.m_173350_("NebulaField", textureManager.m_118506_(NEBULA_FIELD_TEXTURE).m_117963_());

        textureManager.m_174784_(AURORA_RIDGES_TEXTURE);
        shader.m_173350_("AuroraRidges", textureManager.m_118506_(AURORA_RIDGES_TEXTURE).m_117963_());

        textureManager.m_174784_(NIGHT_CLOUD_TEXTURE);
        shader.m_173350_("NightCloudField", textureManager.m_118506_(NIGHT_CLOUD_TEXTURE).m_117963_());

        if (ModShaders.auroraStarSkyGameTime != null) {
            // The shader's animation time goes through PersonalCourtSkyEventDirector instead of
            // being the raw game time.
            ModShaders.auroraStarSkyGameTime.m_5985_(PersonalCourtSkyEventDirector.internalMotionTime(gameTime));
        }
        if (ModShaders.auroraStarSkyAlpha != null) {
            // Alpha is fixed at full in both draw paths.
            ModShaders.auroraStarSkyAlpha.m_5985_(1.0F);
        }
        if (ModShaders.auroraStarSkyColorTint != null) {
            // Fixed tint, not driven by sky events.
            ModShaders.auroraStarSkyColorTint.m_5889_(0.40F, 0.50F, 1.00F);
        }
        if (ModShaders.auroraStarSkyCourtColor != null) {
            // The court colour amount, and the time flow and velocity below, are read from the
            // director on every draw, so they follow its current state.
            ModShaders.auroraStarSkyCourtColor.m_5985_(PersonalCourtSkyEventDirector.skyColorAmount());
        }
        if (ModShaders.auroraStarSkyNightBlend != null) {
            ModShaders.auroraStarSkyNightBlend.m_5985_(nightBlend);
        }
        if (ModShaders.auroraStarSkyStarAngle != null) {
            // The star angle, moon direction and sun direction all come from MindCourtSkyTime
            // using the same smoothed game time.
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
        if (ModShaders.auroraStarSkySunDirection != null) {
            ModShaders.auroraStarSkySunDirection.m_5889_(
                    MindCourtSkyTime.sunX(gameTime),
                    MindCourtSkyTime.sunY(gameTime),
                    MindCourtSkyTime.sunZ(gameTime));
        }

        // Camera angles in degrees are negated and turned into radians. For example, yaw 90
        // becomes about -1.5708.
        float yaw = -camera.m_90590_() * ((float) Math.PI / 180F);
        float pitch = -camera.m_90589_() * ((float) Math.PI / 180F);
        if (ModShaders.auroraStarSkyYaw != null) {
            ModShaders.auroraStarSkyYaw.m_5985_(yaw);
        }
        if (ModShaders.auroraStarSkyPitch != null) {
            ModShaders.auroraStarSkyPitch.m_5985_(pitch);
        }

        // The view bob is sampled each frame from partialTick and sent as a two-part value, roll
        // then pitch.
        MindCourtSkyTime.ViewBob viewBob = MindCourtSkyTime.skyViewBob(partialTick);
        if (ModShaders.auroraStarSkyViewBob != null) {
            ModShaders.auroraStarSkyViewBob.m_7971_(viewBob.roll(), viewBob.pitch());
        }
    }

    /**
     * Build the UV-sphere mesh from latitude/longitude bands.
     * Each vertex carries only position.
     */
    private void buildSphere() {
        // Theta runs from 0 to π over 32 bands, from the top pole (y = +110) to the bottom (y =
        // -110), and phi runs from 0 to 2π over 32 slices. That gives 1024 quads, 2048 triangles
        // and 6144 unshared vertices.
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();

        // On the constructor's call this is still null. On any later rebuild it closes the old GPU
        // buffer before making a new one.
        if (sphereBuffer != null) {
            sphereBuffer.close();
        }

        // The position-only format matches the single position call made for each vertex below.
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);

        for (int lat = 0; lat < SPHERE_LAT; lat++) {
            // For example, lat 8 gives theta1 = 8/32·π = π/4, so y1 = 110·cos(π/4) ≈ 77.8 and that
            // ring's radius is also about 77.8.
            float theta1 = (float) lat / SPHERE_LAT * (float) Math.PI;
            float theta2 = (float) (lat + 1) / SPHERE_LAT * (float) Math.PI;

            float sinT1 = Mth.m_14031_(theta1);
            float cosT1 = Mth.m_14089_(theta1);
            float sinT2 = Mth.m_14031_(theta2);
            float cosT2 = Mth.m_14089_(theta2);

            for (int lon = 0; lon < SPHERE_LON; lon++) {
                float phi1 = (float) lon / SPHERE_LON * (float) Math.PI * 2F;
                // On the last slice phi2 is 2π, which gives the same points as phi1 = 0 up to
                // float rounding and so closes the seam.
                float phi2 = (float) (lon + 1) / SPHERE_LON * (float) Math.PI * 2F;

                float sinP1 = Mth.m_14031_(phi1);
                float cosP1 = Mth.m_14089_(phi1);
                float sinP2 = Mth.m_14031_(phi2);
                float cosP2 = Mth.m_14089_(phi2);

                // Corners 1 and 2 lie on the upper ring and corners 3 and 4 on the lower ring. At
                // a pole, sin theta is 0 or nearly so, which makes one of the quad's two triangles
                // collapse.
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

                // Two triangles per lat/lon quad
                builder.m_5483_(x1, y1, z1).m_5752_();
                builder.m_5483_(x3, y3, z3).m_5752_();
                builder.m_5483_(x2, y2, z2).m_5752_();

                builder.m_5483_(x2, y2, z2).m_5752_();
                builder.m_5483_(x3, y3, z3).m_5752_();
                builder.m_5483_(x4, y4, z4).m_5752_();
            }
        }

        // Finishes the builder and uploads its data into a new static buffer. The buffer is bound
        // for the upload and unbound afterwards.
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        sphereBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        sphereBuffer.m_85921_();
        sphereBuffer.m_231221_(rendered);
        VertexBuffer.m_85931_();
    }

    /**
     * Clean up the vertex buffer.
     */
    public void close() {
        // Calling this twice does nothing the second time. Setting the field to null makes later
        // draw calls return early.
        if (sphereBuffer != null) {
            sphereBuffer.close();
            sphereBuffer = null;
        }
    }
}
