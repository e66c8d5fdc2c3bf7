/*
 * Draws up to 16 Corruption beams in the client level, nearest first, each as three nested
 * eight-sided tubes plus surface streaks and an impact halo where the beam hits, then the shared
 * motes. render filters and sorts the beam entities, samples each path from BeamPath into an
 * immutable Beam snapshot, and builds a camera rotation. It hands draw to ProjectileEffectBatch as
 * a callback, and draw receives the emission flag from the batch. Every vertex is written relative
 * to the camera position and then rotated by that matrix, so large world coordinates never reach
 * the float vertex buffer.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileEffectBatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Renders the nearest Corruption beams as three layered tubes, with surface
 * streaks, an impact halo where the beam hits, and the shared beam motes.
 */
public final class CorruptionBeamVisuals {
    /**
     * Per-frame snapshot of one beam, taken once in render so that every pass of the draw callback
     * uses the same geometry and time.
     */
    private record Beam(Vec3 start, Vec3 direction, Vec3 end, Vec3 normal, float width, float time, boolean hit) {
    }

    private CorruptionBeamVisuals() {
    }

    /**
     * Returns early without submitting anything when there is no level, the beam shader is not
     * loaded, or there are neither beams nor motes to draw.
     */
    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || BeamShaders.beam == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        float partialTick = event.getPartialTick();
        List<CorruptedBeam> closest = new ArrayList<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Only beams that are not removed, pass BeamVisualEligibility.enhanced, and lie within
            // 160 blocks of the camera are kept; the limit is compared squared, 25600, to avoid a
            // square root.
            if (entity instanceof CorruptedBeam beam && !beam.m_213877_() && BeamVisualEligibility.enhanced(beam)
                    && beam.m_20238_(camera) < 160.0 * 160.0) closest.add(beam);
        }
        closest.sort(Comparator.comparingDouble(beam -> beam.m_20238_(camera)));
        List<Beam> beams = new ArrayList<>();
        // After sorting by distance only the first 16 are sampled; with 20 candidates the 4
        // farthest are dropped.
        for (CorruptedBeam beam : closest.subList(0, Math.min(16, closest.size()))) {
            BeamPath.Path path = BeamPath.sample(beam, partialTick);
            Vec3 start = path.start();
            Vec3 end = path.end();
            Vec3 direction = path.direction();
            // Paths shorter than 0.01 blocks (0.0001 squared) are skipped, since they would give
            // an empty tube.
            if (start.m_82557_(end) < 0.0001) continue;
            // The tick counter is wrapped at 24000 before the float conversion, which keeps the
            // value small, so time runs from 0 to 1200 and then wraps. The per-beam offset
            // staggers the animation: for example 40 % 31 = 9, and 9 × 0.13 gives a 1.17 shift.
            float time = (minecraft.f_91073_.m_46467_() % 24_000L + partialTick) / 20F + (beam.m_19879_() % 31) * 0.13F;
            beams.add(new Beam(start, direction, end, path.normal(), beam.getBeamWidth(), time, path.hit()));
        }
        // Motes are tied to the current level before the emptiness check, so a level change is
        // seen even on frames with no beams.
        BeamMotes.ensureLevel(minecraft.f_91073_);
        if (beams.isEmpty() && BeamMotes.isEmpty()) return;
        // Rotation only, from camera pitch then yaw plus 180°; translation is left out because
        // vertices are already camera-relative.
        Matrix4f view = new Matrix4f()
                .rotateX((float) Math.toRadians(event.getCamera().m_90589_()))
                .rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180F));
        Vector3f cameraRight = new Vector3f(1F, 0F, 0F).rotate(event.getCamera().m_253121_());
        Vector3f cameraUp = new Vector3f(0F, 1F, 0F).rotate(event.getCamera().m_253121_());
        Vec3 right = new Vec3(cameraRight.x, cameraRight.y, cameraRight.z);
        Vec3 up = new Vec3(cameraUp.x, cameraUp.y, cameraUp.z);
        ProjectileEffectBatch.submit(List.of(), emission -> draw(
                view, camera, right, up, beams, partialTick, emission));
    }

    private static void draw(Matrix4f view, Vec3 camera, Vec3 cameraRight, Vec3 cameraUp,
            List<Beam> beams, float partialTick, boolean emission) {
        // Depth is tested but not written, and culling is off. The translucent layers therefore do
        // not hide each other, and the inside faces of a tube stay visible.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BeamBlendState.apply();
        ShaderInstance shader = BeamShaders.beam;
        for (Beam beam : beams) {
            shader.m_173356_("EffectTime").m_5985_(beam.time);
            shader.m_173356_("Emission").m_5985_(emission ? 1F : 0F);
            // Layers are drawn outermost first: layer 2 has radius ×1.65 and alpha 0.32, layer 1
            // has ×1.08 and 0.96, and the core layer 0 has ×0.65 and alpha 1. Each layer gets its
            // own buffer and upload.
            for (int layer = 2; layer >= 0; layer--) {
                RenderSystem.setShader(() -> shader);
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                tube(buffer, view, camera, beam, layer == 0 ? 0.65F : layer == 1 ? 1.08F : 1.65F,
                        layer == 0 ? 1F : layer == 1 ? 0.96F : 0.32F);
                BufferUploader.m_231202_(buffer.m_231175_());
            }
            ParticleStatus particles = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
            // Streaks need particles above MINIMAL and a beam at least 1.2 blocks long. DECREASED
            // passes a count of 2 and any other status passes 3.
            if (particles != ParticleStatus.MINIMAL && beam.start.m_82554_(beam.end) >= 1.2) {
                RenderSystem.setShader(() -> shader);
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                BeamSurfaceStreaks.draw(buffer, view, camera, beam.start, beam.direction,
                        beam.start.m_82554_(beam.end), beam.width, beam.time,
                        particles == ParticleStatus.DECREASED ? 2 : 3);
                BufferUploader.m_231202_(buffer.m_231175_());
            }
            if (beam.hit) {
                RenderSystem.setShader(() -> shader);
                BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                BeamImpactHalo.draw(buffer, view, camera, beam.end, beam.normal, cameraRight,
                        cameraUp, beam.time, 1F);
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        }
        // The motes share the beam shader, so Emission is set again and the shader rebound before
        // they draw, even when the beam list is empty.
        shader.m_173356_("Emission").m_5985_(emission ? 1F : 0F);
        RenderSystem.setShader(() -> shader);
        BeamMotes.draw(view, camera, cameraRight, cameraUp, partialTick);
    }

    /**
     * Writes one square of half-size radius around center, spanned by right and up, with corners
     * in order (-1,-1), (1,-1), (1,1), (-1,1). The u value is shifted by 32, so these quads use u
     * from 31 to 33, apart from the tube range of 0 to 17.
     */
    static void quad(BufferBuilder buffer, Matrix4f view, Vec3 camera, Vec3 center,
            Vec3 right, Vec3 up, double radius, float red, float green, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            float x = (i == 0 || i == 3) ? -1F : 1F;
            float y = i < 2 ? -1F : 1F;
            Vec3 point = center.m_82549_(right.m_82490_(x * radius))
                    .m_82549_(up.m_82490_(y * radius)).m_82546_(camera);
            buffer.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(red, green, blue, alpha).m_7421_(x + 32F, y).m_5752_();
        }
    }

    private static void tube(BufferBuilder buffer, Matrix4f view, Vec3 camera, Beam beam,
            float radiusMultiplier, float alpha) {
        // When the direction is nearly vertical, the Y axis would make a near-zero cross product,
        // so X is used as the reference instead.
        Vec3 reference = Math.abs(beam.direction.f_82480_) < 0.9
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = beam.direction.m_82537_(reference).m_82541_();
        Vec3 up = beam.direction.m_82537_(right).m_82541_();
        double length = beam.start.m_82554_(beam.end);
        final int sides = 8;
        // Roughly one slice per two blocks, clamped to between 1 and 32. A length of 10 gives 5
        // slices, and a length of 100 gives ceil(50), capped to 32.
        int slices = Math.min(32, Math.max(1, (int) Math.ceil(length / 2.0)));
        for (int slice = 0; slice < slices; slice++) {
            for (int side = 0; side < sides; side++) {
                for (int corner = 0; corner < 4; corner++) {
                    // The corner order 0, 1, 2, 3 is (start, side), (end, side), (end, side+1),
                    // (start, side+1), which gives each quad a consistent winding.
                    double along = length * (slice + (corner == 1 || corner == 2 ? 1 : 0)) / slices;
                    double angle = Math.PI * 2 * (side + (corner >= 2 ? 1 : 0)) / sides;
                    // The radius breathes by ±3% along the beam and over time. At a width of 0.5
                    // and multiplier 1.65, it swings between about 0.80 and 0.85.
                    double animatedRadius = beam.width * radiusMultiplier
                            * (0.97 + 0.03 * Math.sin(along * 2.0 - beam.time * 5F));
                    Vec3 point = beam.start.m_82549_(beam.direction.m_82490_(along))
                            .m_82549_(right.m_82490_(Math.cos(angle) * animatedRadius))
                            .m_82549_(up.m_82490_(Math.sin(angle) * animatedRadius))
                            .m_82546_(camera);
                    // The u base selects the layer band: 0 for the core, 8 for the middle and 16
                    // for the outer layer, plus the angle fraction from 0 to 1. The v value is the
                    // distance along the beam in blocks.
                    buffer.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                            .m_85950_(0.68F, 0.16F, 1F, alpha)
                            .m_7421_((radiusMultiplier < 1F ? 0
                                    : radiusMultiplier < 1.5F ? 8 : 16)
                                    + (float) (angle / (Math.PI * 2)),
                                    (float) along).m_5752_();
                }
            }
        }
        // End caps sit at along = 0 and along = length. Corners 0 and 3 stay at the axis point
        // while corners 1 and 2 sit on the rim at angles side and side+1, so each quad collapses
        // into a fan triangle.
        for (int cap = 0; cap < 2; cap++) {
            for (int side = 0; side < sides; side++) {
                double along = cap * length;
                double animatedRadius = beam.width * radiusMultiplier
                        * (0.97 + 0.03 * Math.sin(along * 2.0 - beam.time * 5F));
                for (int corner = 0; corner < 4; corner++) {
                    double angle = Math.PI * 2 * (side + (corner == 2 ? 1 : 0)) / sides;
                    Vec3 point = beam.start.m_82549_(beam.direction.m_82490_(along));
                    if (corner == 1 || corner == 2) {
                        point = point.m_82549_(right.m_82490_(Math.cos(angle) * animatedRadius))
                                .m_82549_(up.m_82490_(Math.sin(angle) * animatedRadius));
                    }
                    point = point.m_82546_(camera);
                    buffer.m_252986_(view, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                            .m_85950_(0.68F, 0.16F, 1F, alpha)
                            .m_7421_(radiusMultiplier < 1F ? 0 : radiusMultiplier < 1.5F ? 8 : 16,
                                    (float) along).m_5752_();
                }
            }
        }
    }
}
