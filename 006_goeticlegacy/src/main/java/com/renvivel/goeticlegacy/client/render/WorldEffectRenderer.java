/*
 * Draws camera-relative shader spheres at the after-level stage for star sphere and retract
 * animation entities within 256 blocks of the camera, then passes the same camera data to the
 * magic circle and wild biome circle renderers. The event handler saves the model-view and
 * projection matrices, loads the event's projection, and enables blending with depth testing but
 * no depth writes. It restores the matrices and that state once all four passes finish. Both
 * sphere passes reuse one shared vertex and index table, set per-entity shader uniforms, and build
 * a per-entity model-view from camera pitch and yaw plus the entity's offset from the camera.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders shader-based world-space effects after the level: star spheres,
 * retract animations, magic circles and wild biome circles.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldEffectRenderer {

    /**
     * Flat xyz triples built once at class load; index i refers to the floats at 3*i, 3*i+1 and
     * 3*i+2.
     */
    private static final float[] SPHERE_VERTS = SphereGeometry.generateVertices();
    /**
     * Each run of three indices forms one triangle, because the buffer is drawn in TRIANGLES mode
     * and a vertex is emitted for every index in order.
     */
    private static final int[] SPHERE_INDICES = SphereGeometry.generateIndices();

    private WorldEffectRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The handler is called for every stage; only the after-level stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;

        Minecraft mc = Minecraft.m_91087_();
        // Both sphere passes query entities through this level, so they rely on this check.
        if (mc.f_91073_ == null)
            return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partialTick = event.getPartialTick();
        // Adding the partial tick keeps shader animation smooth between ticks, e.g. tick 1200 at
        // partial 0.5 gives 1200.5.
        float gameTime = mc.f_91073_.m_46467_() + partialTick;

        // Save current matrices
        Matrix4f savedMV = new Matrix4f(RenderSystem.getModelViewMatrix());
        // Copies are required because both live matrices are overwritten in place below and must
        // be restored afterwards.
        Matrix4f savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());

        // Set projection from the event (valid here)
        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());

        // Camera rotation for the model-view matrix
        float camPitch = (float) Math.toRadians(camera.m_90589_());
        // The yaw is turned by a half-turn, and these two angles become the first rotations of
        // every sphere's model-view, applied before the camera-relative translate.
        float camYaw = (float) Math.toRadians(camera.m_90590_() + 180);

        // Render setup
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // With depth writes off, the translucent spheres don't hide each other or the circles
        // drawn later. The depth test stays on, so terrain still occludes them.
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();

        // Render each effect type
        renderStarSpheres(mc, cam, partialTick, gameTime, camPitch, camYaw);
        renderRetractAnimations(mc, cam, partialTick, gameTime, camPitch, camYaw);
        // The circle renderers run while the blend and depth state set above is still active.
        MagicCircleRenderer.renderAll(mc, camera, cam, partialTick, gameTime, camPitch, camYaw);
        WildBiomeCircleRenderer.renderAll(mc, camera, cam, partialTick, gameTime, camPitch, camYaw);

        // Restore state
        RenderSystem.getModelViewMatrix().set(savedMV);
        RenderSystem.getProjectionMatrix().set(savedProj);
        // State is reset to fixed values (depth writes on, cull on, blend off), not to whatever
        // was set before the handler ran.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void renderStarSpheres(Minecraft mc, Vec3 cam,
            float partialTick, float gameTime,
            float camPitch, float camYaw) {

        // A null shader skips the whole star sphere pass.
        ShaderInstance shader = ModShaders.getStarSphereShader();
        if (shader == null)
            return;

        // A 512-block cube centred on the camera.
        AABB box = new AABB(
                cam.f_82479_ - 256, cam.f_82480_ - 256, cam.f_82481_ - 256,
                cam.f_82479_ + 256, cam.f_82480_ + 256, cam.f_82481_ + 256);
        List<StarSphereEntity> spheres = mc.f_91073_.m_45976_(StarSphereEntity.class, box);
        if (spheres.isEmpty())
            return;

        // Bound once for the loop because every star sphere uses the same shader.
        RenderSystem.setShader(() -> shader);
        var player = mc.f_91074_;
        // The player's yaw and pitch are negated and converted to radians, falling back to 0 with
        // no player; they feed the uYaw and uPitch uniforms.
        float playerYaw = player != null ? -(float) Math.toRadians(player.m_146908_()) : 0f;
        float playerPitch = player != null ? -(float) Math.toRadians(player.m_146909_()) : 0f;

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        for (StarSphereEntity ss : spheres) {
            // The entity's tick age plus the partial tick.
            float age = ss.f_19797_ + partialTick;
            // Deployment runs over 60 ticks and is then clamped at 1.
            float deployProgress = Math.min(1f, age / 60f);
            // Grows from 0.1 to 1 with an overshoot. At progress 0.5, easeOutBack gives about
            // 1.088, so the scale is about 1.079.
            float spawnScale = 0.1f + 0.9f * easeOutBack(deployProgress);

            float alpha;
            if (ss.isShrinking()) {
                float shrinkProgress = ss.getShrinkProgress(partialTick);
                alpha = 1f - shrinkProgress;
                // A fully faded shrinking sphere is skipped without drawing.
                if (alpha <= 0f) continue;
            } else {
                // Fades in over the first 15% of deployment (9 ticks); at age 4.5 the progress is
                // 0.075, so alpha is 0.5.
                alpha = deployProgress < 0.15f ? deployProgress / 0.15f : 1f;
            }

            // Each uniform is looked up by name and skipped if the shader doesn't declare it.
            if (shader.m_173356_("GameTime") != null)
                shader.m_173356_("GameTime").m_5985_(gameTime);
            if (shader.m_173356_("Alpha") != null)
                shader.m_173356_("Alpha").m_5985_(alpha);
            if (shader.m_173356_("ColorTint") != null)
                shader.m_173356_("ColorTint").m_5889_(0.4f, 0.3f, 0.8f);
            if (shader.m_173356_("uYaw") != null)
                shader.m_173356_("uYaw").m_5985_(playerYaw);
            if (shader.m_173356_("uPitch") != null)
                shader.m_173356_("uPitch").m_5985_(playerPitch);

            float radius = ss.getRadius();
            float scale = radius * spawnScale;

            // The rotation comes first, so the translation is in world axes relative to the
            // camera. The scale applies to the unit sphere's vertices before either.
            Matrix4f modelView = new Matrix4f()
                    .rotateX(camPitch)
                    .rotateY(camYaw)
                    .translate((float) (ss.m_20185_() - cam.f_82479_),
                            (float) (ss.m_20186_() - cam.f_82480_),
                            (float) (ss.m_20189_() - cam.f_82481_))
                    .scale(scale);

            // Overwrites the shared model-view, which the event handler restores.
            RenderSystem.getModelViewMatrix().set(modelView);

            // Position-only vertices; shared vertices are repeated once per triangle.
            buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
            for (int idx : SPHERE_INDICES) {
                int o = idx * 3;
                buf.m_5483_(SPHERE_VERTS[o], SPHERE_VERTS[o + 1], SPHERE_VERTS[o + 2]).m_5752_();
            }
            // Finishes the buffer and draws it at once with the currently bound shader.
            BufferUploader.m_231202_(buf.m_231175_());
        }
    }

    // ======== Retract Animation ========
    private static void renderRetractAnimations(Minecraft mc, Vec3 cam,
            float partialTick, float gameTime,
            float camPitch, float camYaw) {
        AABB box = new AABB(
                cam.f_82479_ - 256, cam.f_82480_ - 256, cam.f_82481_ - 256,
                cam.f_82479_ + 256, cam.f_82480_ + 256, cam.f_82481_ + 256);
        List<RetractAnimationEntity> anims = mc.f_91073_.m_45976_(RetractAnimationEntity.class, box);
        if (anims.isEmpty())
            return;

        var player = mc.f_91074_;
        float playerYaw = player != null ? -(float) Math.toRadians(player.m_146908_()) : 0f;
        float playerPitch = player != null ? -(float) Math.toRadians(player.m_146909_()) : 0f;

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        for (RetractAnimationEntity ra : anims) {
            RetractAnimationEntity.Phase phase = ra.getPhase();
            // A finished animation draws nothing.
            if (phase == RetractAnimationEntity.Phase.DONE)
                continue;

            float phaseProgress = ra.getPhaseProgress(partialTick);
            ShaderInstance shader;
            float colorIntensity;
            float alpha;
            float[] colorTint;

            switch (phase) {
                case IMPLOSION -> {
                    // Implosion: purple sphere that collapses inward
                    shader = ModShaders.getRetractImplosionShader();
                    if (shader == null)
                        continue;
                    // Used below as a size factor, falling quadratically from 1 to 0.05; at
                    // progress 0.5 it is 0.7625.
                    colorIntensity = 1.0f - 0.95f * easeInQuad(phaseProgress);
                    // Full opacity until 80% progress, then a linear fade to 0; at 0.9 alpha is
                    // 0.5.
                    alpha = phaseProgress < 0.8f ? 1.0f : 1.0f - (phaseProgress - 0.8f) / 0.2f;
                    colorTint = new float[] { 0.55f, 0.12f, 0.8f };
                }
                case FLASH -> {
                    // Black hole: dark sphere that swells and shrinks again
                    shader = ModShaders.getRetractBlackholeShader();
                    if (shader == null)
                        continue;
                    // A sine hump: 0.05 at both ends and a peak of 1.15 at the midpoint.
                    colorIntensity = 0.05f + 1.1f * (float) Math.sin(phaseProgress * Math.PI);
                    // Fades in over the first 10%, holds, then fades out after 65%; at 0.825 alpha
                    // is 0.5.
                    alpha = phaseProgress < 0.1f ? phaseProgress / 0.1f
                            : (phaseProgress > 0.65f ? 1.0f - (phaseProgress - 0.65f) / 0.35f : 1.0f);
                    colorTint = new float[] { 0.15f, 0.03f, 0.3f };
                }
                // Any other phase draws nothing.
                default -> { continue; }
            }

            if (shader.m_173356_("GameTime") != null)
                shader.m_173356_("GameTime").m_5985_(gameTime);
            if (shader.m_173356_("Alpha") != null)
                shader.m_173356_("Alpha").m_5985_(alpha);
            if (shader.m_173356_("ColorTint") != null)
                shader.m_173356_("ColorTint").m_5889_(colorTint[0], colorTint[1], colorTint[2]);
            if (shader.m_173356_("Progress") != null)
                shader.m_173356_("Progress").m_5985_(phaseProgress);
            if (shader.m_173356_("uYaw") != null)
                shader.m_173356_("uYaw").m_5985_(playerYaw);
            if (shader.m_173356_("uPitch") != null)
                shader.m_173356_("uPitch").m_5985_(playerPitch);

            // Bound per entity because the shader depends on the phase.
            RenderSystem.setShader(() -> shader);

            float baseRadius = ra.getRadius();
            // The phase curve drives the sphere's size through the radius multiplier.
            float scale = baseRadius * colorIntensity;

            Matrix4f modelView = new Matrix4f()
                    .rotateX(camPitch)
                    .rotateY(camYaw)
                    .translate((float) (ra.m_20185_() - cam.f_82479_),
                            (float) (ra.m_20186_() - cam.f_82480_),
                            (float) (ra.m_20189_() - cam.f_82481_))
                    .scale(scale);

            RenderSystem.getModelViewMatrix().set(modelView);

            buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
            for (int idx : SPHERE_INDICES) {
                int o = idx * 3;
                buf.m_5483_(SPHERE_VERTS[o], SPHERE_VERTS[o + 1], SPHERE_VERTS[o + 2]).m_5752_();
            }
            BufferUploader.m_231202_(buf.m_231175_());
        }
    }

    // ======== Easing Functions ========

    /** Ease out with a slight overshoot past 1 before settling. */
    private static float easeOutBack(float t) {
        // c1 sets the size of the overshoot. c3 = c1 + 1 makes the curve pass through 0 at t=0 (1
        // - c3 + c1) and 1 at t=1.
        float c1 = 1.70158f;
        float c3 = c1 + 1;
        float t1 = t - 1;
        return 1 + c3 * t1 * t1 * t1 + c1 * t1 * t1;
    }

    /** Quadratic ease-in: slow start, fast end. */
    private static float easeInQuad(float t) {
        // At t = 0.5 this gives 0.25.
        return t * t;
    }
}
