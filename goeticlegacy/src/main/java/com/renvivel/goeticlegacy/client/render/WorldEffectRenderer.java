/*
 * Draws the mod's world-space effects at the AFTER_LEVEL stage in two handlers on the FORGE bus.
 * The HIGH-priority captureWorldDepth runs first: it lets meteor, volcano, statue-arrow and
 * corruption-beam visuals collect their work, then decides whether any effect needs the world
 * depth and hands that to WorldEffectDepth.capture. The normal-priority onRenderLevelStage then
 * opens an EffectRenderState and a depth Scope, sets blend and depth state, and draws star
 * spheres, retract animations, magic circles, wild biome circles and the projectile batch. Both
 * handlers skip frames rendered during mirror reflection capture. Star spheres and retract
 * animations share one precomputed sphere mesh.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.beam.CorruptionBeamVisuals;
import com.renvivel.goeticlegacy.client.visual.meteor.MeteorVisuals;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;
import com.renvivel.goeticlegacy.client.visual.statue.StatueArrowVisuals;
import com.renvivel.goeticlegacy.client.visual.volcano.VolcanoVisuals;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldEffectRenderer {

    /**
     * Flat xyz array; SPHERE_INDICES entries index whole vertices, so index i reads elements 3i to
     * 3i+2.
     */
    private static final float[] SPHERE_VERTS = SphereGeometry.generateVertices();
    private static final int[] SPHERE_INDICES = SphereGeometry.generateIndices();
    /**
     * Weak so the stored world does not stay reachable after the client leaves it; compared by
     * identity to spot the first frame in a new world.
     */
    private static WeakReference<Object> collectionLevel = new WeakReference<>(null);

    private WorldEffectRenderer() {
    }

    /**
     * Collects the frame's effects and captures the world depth at AFTER_LEVEL,
     * ahead of the normal-priority effect render pass.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void captureWorldDepth(RenderLevelStageEvent event) {
        // AFTER_LEVEL only, so collection and capture happen once per frame and before the
        // normal-priority draw in onRenderLevelStage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || MirrorReflectionRenderer.isCapturing()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // On the first frame in a world, collection runs inside a temporary EffectRenderState that
        // is closed when the try ends; later frames in the same world collect without it.
        if (collectionLevel.get() != mc.f_91073_) {
            try (EffectRenderState state = new EffectRenderState()) {
                collectEffects(event);
            }
            // Recorded only after collection finished, so an exception leaves the next frame
            // treated as first again.
            collectionLevel = new WeakReference<>(mc.f_91073_);
        } else collectEffects(event);

        // Depth is wanted when projectiles are queued or when any entity of the four types drawn
        // in onRenderLevelStage is loaded; the loop stops at the first match.
        boolean needed = ProjectileEffectBatch.hasPending();
        if (!needed) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof StarSphereEntity || entity instanceof RetractAnimationEntity
                        || entity instanceof MagicCircleEntity || entity instanceof WildBiomeCircleEntity) {
                    needed = true;
                    break;
                }
            }
        }
        // Called on every qualifying frame even when nothing needs depth, since that is what
        // advances the idle counter that releases the snapshot.
        WorldEffectDepth.capture(event, needed);
    }

    private static void collectEffects(RenderLevelStageEvent event) {
        // Order is fixed: meteors, volcanoes, statue arrows, then corruption beams.
        MeteorVisuals.render(event);
        VolcanoVisuals.render(event);
        StatueArrowVisuals.render(event);
        CorruptionBeamVisuals.render(event);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Same stage and mirror filter as captureWorldDepth, so drawing happens only on frames
        // where the capture step also ran.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (MirrorReflectionRenderer.isCapturing()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();
        float partialTick = event.getPartialTick();
        // World time plus the partial tick gives a smooth animation clock between ticks, e.g. time
        // 1200 at partial tick 0.25 gives 1200.25.
        float gameTime = mc.f_91073_.m_46467_() + partialTick;

        // Resources close in reverse order: the depth Scope restores the previous target first,
        // then the render state closes.
        try (EffectRenderState state = EffectRenderState.world();
             WorldEffectDepth.Scope depth = WorldEffectDepth.begin(event)) {
            // Copies the level's projection into the global matrix so the effect shaders project
            // with the same camera as the world.
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            float pitchRad = (float) Math.toRadians(camera.m_90589_());
            // The 180 degree offset on yaw turns the camera rotation into the view rotation
            // applied before each entity translation below.
            float yawRad = (float) Math.toRadians(camera.m_90590_() + 180);

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Culling is off so both faces of each sphere draw, keeping it visible when the camera
            // is inside it.
            RenderSystem.disableCull();
            // Depth is tested against the world with LEQUAL but never written, so translucent
            // effects are hidden by terrain yet do not hide each other.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableScissor();
            RenderSystem.disableColorLogicOp();
            RenderSystem.colorMask(true, true, true, true);

            // Draw order matters with blending and no depth writes: later layers blend over
            // earlier ones.
            renderStarSpheres(mc, camPos, partialTick, gameTime, pitchRad, yawRad);
            renderRetractAnimations(mc, camPos, partialTick, gameTime, pitchRad, yawRad);
            MagicCircleRenderer.renderAll(mc, camera, camPos, partialTick, gameTime, pitchRad, yawRad);
            WildBiomeCircleRenderer.renderAll(mc, camera, camPos, partialTick, gameTime, pitchRad, yawRad);

            ProjectileEffectBatch.render(event);
            // Called after the projectile batch, once every effect for the frame has been drawn.
            MeteorVisuals.captureNativeFrameAfterRender();
        }
    }

    private static void renderStarSpheres(Minecraft mc, Vec3 camPos, float partialTick,
                                          float gameTime, float pitchRad, float yawRad) {
        ShaderInstance shader = ModShaders.getStarSphereShader();
        if (shader == null) return;

        // Looks up entities in a 512-block cube centred on the camera, 256 blocks each way.
        AABB box = new AABB(
                camPos.f_82479_ - 256, camPos.f_82480_ - 256, camPos.f_82481_ - 256,
                camPos.f_82479_ + 256, camPos.f_82480_ + 256, camPos.f_82481_ + 256);
        List<StarSphereEntity> entities = mc.f_91073_.m_45976_(StarSphereEntity.class, box);
        if (entities.isEmpty()) return;

        // One shader serves every star sphere, so it is bound once before the loop.
        RenderSystem.setShader(() -> shader);

        // Player view rotation for the shader's uYaw/uPitch uniforms
        Player player = mc.f_91074_;
        // Negated player rotation in radians; both uniforms fall back to 0 when there is no
        // player.
        float uYaw = player != null ? -(float) Math.toRadians(player.m_146908_()) : 0f;
        float uPitch = player != null ? -(float) Math.toRadians(player.m_146909_()) : 0f;

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        for (StarSphereEntity e : entities) {
            // Age in ticks including the partial tick; deployment finishes at 60 ticks.
            float age = e.f_19797_ + partialTick;
            float progress = Math.min(1f, age / 60f);
            // Grows from 0.1 to 1.0 with an overshoot: easeOutBack is 0 at progress 0, about 1.088
            // at 0.5 and 1 at 1, so the scale goes 0.1, about 1.079, then 1.0.
            float deployScale = 0.1f + 0.9f * easeOutBack(progress);

            float alpha;
            if (e.isShrinking()) {
                float sp = e.getShrinkProgress(partialTick);
                // A shrinking sphere fades as its shrink progress rises and is skipped once alpha
                // reaches zero.
                alpha = 1f - sp;
                if (alpha <= 0f) continue;
            } else {
                // Fades in over the first 15% of deployment, i.e. 9 ticks; at 4.5 ticks alpha is
                // 0.075 / 0.15 = 0.5.
                alpha = progress < 0.15f ? progress / 0.15f : 1f;
            }

            // Each uniform is set only when the lookup by name returns non-null, so a shader
            // without it still renders.
            if (shader.m_173356_("GameTime") != null) shader.m_173356_("GameTime").m_5985_(gameTime);
            if (shader.m_173356_("Alpha") != null) shader.m_173356_("Alpha").m_5985_(alpha);
            if (shader.m_173356_("ColorTint") != null) shader.m_173356_("ColorTint").m_5889_(0.4f, 0.3f, 0.8f);
            if (shader.m_173356_("uYaw") != null) shader.m_173356_("uYaw").m_5985_(uYaw);
            if (shader.m_173356_("uPitch") != null) shader.m_173356_("uPitch").m_5985_(uPitch);

            float radius = e.getRadius();
            float scale = radius * deployScale;

            // The model-view applies the camera rotation, moves to the entity's offset from the
            // camera, then scales the unit sphere to radius times deployScale.
            Matrix4f mv = new Matrix4f()
                    .rotateX(pitchRad)
                    .rotateY(yawRad)
                    .translate(
                            (float) (e.m_20185_() - camPos.f_82479_),
                            (float) (e.m_20186_() - camPos.f_82480_),
                            (float) (e.m_20189_() - camPos.f_82481_))
                    .scale(scale);
            RenderSystem.getModelViewMatrix().set(mv);

            // Triangles are built by expanding every index into its full vertex, so the mesh is
            // uploaded unindexed each time it is drawn.
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
            for (int idx : SPHERE_INDICES) {
                builder.m_5483_(SPHERE_VERTS[idx * 3], SPHERE_VERTS[idx * 3 + 1], SPHERE_VERTS[idx * 3 + 2]).m_5752_();
            }
            // Each sphere is drawn with its own matrix and uniforms, because both are set per
            // entity above.
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    private static void renderRetractAnimations(Minecraft mc, Vec3 camPos, float partialTick,
                                                float gameTime, float pitchRad, float yawRad) {
        AABB box = new AABB(
                camPos.f_82479_ - 256, camPos.f_82480_ - 256, camPos.f_82481_ - 256,
                camPos.f_82479_ + 256, camPos.f_82480_ + 256, camPos.f_82481_ + 256);
        List<RetractAnimationEntity> entities = mc.f_91073_.m_45976_(RetractAnimationEntity.class, box);
        if (entities.isEmpty()) return;

        Player player = mc.f_91074_;
        float uYaw = player != null ? -(float) Math.toRadians(player.m_146908_()) : 0f;
        float uPitch = player != null ? -(float) Math.toRadians(player.m_146909_()) : 0f;

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder builder = tess.m_85915_();

        for (RetractAnimationEntity e : entities) {
            RetractAnimationEntity.Phase phase = e.getPhase();
            // Finished animations draw nothing; any phase other than the two handled below is
            // skipped by the default branch.
            if (phase == RetractAnimationEntity.Phase.DONE) continue;

            float progress = e.getPhaseProgress(partialTick);
            ShaderInstance shader;
            float scale;
            float alpha;
            float[] tint;

            switch (phase) {
                case IMPLOSION -> {
                    shader = ModShaders.getRetractImplosionShader();
                    if (shader == null) continue;
                    // Shrinks quadratically from full size to 5%: progress 0.5 gives 1 - 0.95 *
                    // 0.25 = 0.7625 and progress 1 gives 0.05.
                    scale = 1.0f - 0.95f * easeInQuad(progress);
                    // Fully opaque until 80% progress, then fades linearly, e.g. progress 0.9
                    // gives 0.5 and 1 gives 0.
                    alpha = progress < 0.8f ? 1.0f : 1.0f - ((progress - 0.8f) / 0.2f);
                    tint = new float[]{0.55f, 0.12f, 0.8f};
                }
                case FLASH -> {
                    shader = ModShaders.getRetractBlackholeShader();
                    if (shader == null) continue;
                    // Swells and collapses along a sine arc: 0.05 at the ends and 1.15 at progress
                    // 0.5.
                    scale = 0.05f + 1.1f * (float) Math.sin(progress * Math.PI);
                    // Fades in over the first 10%, holds until 65%, then fades out; progress 0.825
                    // gives 1 - 0.175 / 0.35 = 0.5.
                    alpha = progress < 0.1f ? progress / 0.1f
                            : progress > 0.65f ? 1.0f - ((progress - 0.65f) / 0.35f) : 1.0f;
                    tint = new float[]{0.15f, 0.03f, 0.3f};
                }
                // Skips the entity without drawing, since no shader, scale or tint is chosen for
                // other phases.
                default -> { continue; }
            }

            // Uniforms go on the shader chosen for this phase, so each entity binds its own shader
            // after setting them.
            if (shader.m_173356_("GameTime") != null) shader.m_173356_("GameTime").m_5985_(gameTime);
            if (shader.m_173356_("Alpha") != null) shader.m_173356_("Alpha").m_5985_(alpha);
            if (shader.m_173356_("ColorTint") != null) shader.m_173356_("ColorTint").m_5889_(tint[0], tint[1], tint[2]);
            if (shader.m_173356_("Progress") != null) shader.m_173356_("Progress").m_5985_(progress);
            if (shader.m_173356_("uYaw") != null) shader.m_173356_("uYaw").m_5985_(uYaw);
            if (shader.m_173356_("uPitch") != null) shader.m_173356_("uPitch").m_5985_(uPitch);

            RenderSystem.setShader(() -> shader);

            // Radius times the phase scale, e.g. radius 4 at implosion progress 0.5 draws a sphere
            // of about 3.05.
            float s = e.getRadius() * scale;

            Matrix4f mv = new Matrix4f()
                    .rotateX(pitchRad)
                    .rotateY(yawRad)
                    .translate(
                            (float) (e.m_20185_() - camPos.f_82479_),
                            (float) (e.m_20186_() - camPos.f_82480_),
                            (float) (e.m_20189_() - camPos.f_82481_))
                    .scale(s);
            RenderSystem.getModelViewMatrix().set(mv);

            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
            for (int idx : SPHERE_INDICES) {
                builder.m_5483_(SPHERE_VERTS[idx * 3], SPHERE_VERTS[idx * 3 + 1], SPHERE_VERTS[idx * 3 + 2]).m_5752_();
            }
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    /**
     * Back-easing curve that is 0 at t = 0 and 1 at t = 1 but rises above 1 in between, giving the
     * deploy overshoot.
     */
    private static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float t2 = t - 1f;
        return 1f + c3 * t2 * t2 * t2 + c1 * t2 * t2;
    }

    /**
     * Quadratic ease-in: slow at first, faster near the end, e.g. 0.25 at t = 0.5.
     */
    private static float easeInQuad(float t) {
        return t * t;
    }
}
