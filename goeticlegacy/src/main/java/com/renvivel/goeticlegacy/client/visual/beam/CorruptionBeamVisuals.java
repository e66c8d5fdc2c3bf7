/*
 * Draws corruption-beam tubes. render gathers the nearest live beam entities, turns each into a
 * Beam record and passes a draw callback to ProjectileEffectBatch, which supplies the emission
 * flag. The submitClipped overloads and submitContactBridge queue one validated segment through
 * the same path and return false when an input or the batch is rejected. draw sets shared render
 * state and per-beam shader uniforms, then fills one buffer per shell layer through tube, plus
 * optional surface streaks and an impact halo; BeamMotes are drawn only on the entity path.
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

public final class CorruptionBeamVisuals {
    /**
     * Per-draw snapshot of one beam. normal orients the impact halo; spread scales the outer
     * shells' size and the outermost shell's alpha; taper narrows the tube towards its end and
     * keeps only the innermost shell.
     */
    private record Beam(Vec3 start, Vec3 direction, Vec3 end, Vec3 normal, float width,
                        float time, boolean hit, float gain, boolean streaks, float spread, boolean taper, int caps) {}

    private CorruptionBeamVisuals() {
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing can be drawn without a level or a loaded beam shader; the submit methods check
        // the same shader.
        if (mc.f_91073_ == null || BeamShaders.beam == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        List<CorruptedBeam> entities = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Compares squared distance against 160 squared, so beams beyond 160 blocks are
            // skipped without a square root.
            if (entity instanceof CorruptedBeam beam && !beam.m_213877_()
                && BeamVisualEligibility.enhanced(beam) && beam.m_20238_(camera) < 160.0 * 160.0) {
                entities.add(beam);
            }
        }
        // Sorting nearest first means the 16-entry cap below keeps the closest beams.
        entities.sort(Comparator.comparingDouble(entity -> entity.m_20238_(camera)));
        List<Beam> beams = new ArrayList<>();
        for (CorruptedBeam beam : entities.subList(0, Math.min(16, entities.size()))) {
            BeamPath.Path path = BeamPath.sample(beam, partial);
            Vec3 start = path.start();
            Vec3 end = path.end();
            Vec3 direction = path.direction();
            // A path shorter than 0.01 blocks (squared length under 0.0001) would give a
            // degenerate tube, so it is skipped.
            if (start.m_82557_(end) < 0.0001) continue;
            // Seconds of day time plus a per-entity offset so beams do not pulse in step; for
            // example entity id 40 gives 40 % 31 = 9, adding 1.17.
            float time = (mc.f_91073_.m_46467_() % 24000L + partial) / 20.0F + beam.m_19879_() % 31 * 0.13F;
            // Entity beams use full gain and spread, streaks, no taper, and caps 3, which closes
            // both ends.
            beams.add(new Beam(start, direction, end, path.normal(), beam.getBeamWidth(),
                    time, path.hit(), 1.0F, true, 1.0F, false, 3));
        }
        // The mote level is refreshed before the emptiness check, so remaining motes still draw
        // after the last beam is gone.
        BeamMotes.ensureLevel(mc.f_91073_);
        if (beams.isEmpty() && BeamMotes.isEmpty()) return;
        // Rotation only: every vertex is made camera-relative by subtracting the camera position,
        // so no translation is needed.
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(event.getCamera().m_90589_())).rotateY((float) Math.toRadians(event.getCamera().m_90590_() + 180.0F));
        // Camera-space right and up axes, passed on so halos and motes can face the viewer.
        Vector3f r = new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().m_253121_());
        Vector3f u = new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().m_253121_());
        Vec3 right = new Vec3(r.x, r.y, r.z), up = new Vec3(u.x, u.y, u.z);
        ProjectileEffectBatch.submit(List.of(),
                emission -> draw(view, camera, right, up, beams, partial, emission, true));
    }

    public static boolean submitClipped(Vec3 start, Vec3 end, float width, float time, Matrix4f view, Vec3 camera) {
        return submitClipped(start, end, width, time, view, camera, 1.0F, true);
    }

    public static boolean submitClipped(Vec3 start, Vec3 end, float width, float time, Matrix4f view, Vec3 camera,
                                        float gain, boolean streaks) {
        return submitClipped(start, end, width, time, view, camera, gain, streaks, 1.0F);
    }

    public static boolean submitClipped(Vec3 start, Vec3 end, float width, float time, Matrix4f view, Vec3 camera,
                                        float gain, boolean streaks, float spread) {
        return submitClipped(start, end, width, time, view, camera, gain, streaks, spread, false);
    }

    public static boolean submitClipped(Vec3 start, Vec3 end, float width, float time, Matrix4f view, Vec3 camera,
                                        float gain, boolean streaks, float spread, boolean openEnd) {
        // Gain must lie in (0, 1] and spread in [0, 1]; NaN or infinite values fail the isFinite
        // checks.
        if (!Float.isFinite(gain) || gain <= 0.0F || gain > 1.0F
            || !Float.isFinite(spread) || spread < 0.0F || spread > 1.0F) return false;
        double length = start.m_82554_(end);
        // With the 64-block limit, tube's 32-segment cap still yields segments of at most 2
        // blocks; the extra 0.0001 absorbs rounding.
        if (BeamShaders.beam == null || !Double.isFinite(length) || length < 0.00001
            || length > 64.0001 || !Float.isFinite(width) || width <= 0.0F
            || !Float.isFinite(time)) return false;
        // Unit direction; the reversed direction only feeds the halo, which hit = false disables
        // here.
        Vec3 direction = end.m_82546_(start).m_82490_(1.0 / length);
        List<Beam> beams = List.of(new Beam(start, direction, end, direction.m_82490_(-1.0),
            width, time, false, gain, streaks, spread, false, openEnd ? 1 : 3));
        // The callback gets its own matrix copy, so later changes to the caller's view cannot
        // reach it.
        Matrix4f frameView = new Matrix4f(view);
        return ProjectileEffectBatch.trySubmit(List.of(),
            emission -> draw(frameView, camera, Vec3.f_82478_, Vec3.f_82478_, beams, 0.0F, emission, false));
    }

    /**
     * A short tapered stub of at most 0.55 blocks with no streaks; caps 2 closes only its far,
     * narrowed end.
     */
    static boolean submitContactBridge(Vec3 start, Vec3 end, float width, float time, Matrix4f view,
                                       Vec3 camera, float gain, float spread) {
        double length = start.m_82554_(end);
        if (BeamShaders.beam == null || !Double.isFinite(length) || length < 0.00001
            || length > 0.55
            || !Float.isFinite(width) || width <= 0.0F || !Float.isFinite(time)
            || !Float.isFinite(gain) || gain <= 0.0F || gain > 1.0F
            || !Float.isFinite(spread) || spread < 0.0F || spread > 1.0F) return false;
        Vec3 direction = end.m_82546_(start).m_82490_(1.0 / length);
        List<Beam> beams = List.of(new Beam(start, direction, end, direction.m_82490_(-1.0),
            width, time, false, gain, false, spread, true, 2));
        Matrix4f frameView = new Matrix4f(view);
        return ProjectileEffectBatch.trySubmit(List.of(),
            emission -> draw(frameView, camera, Vec3.f_82478_, Vec3.f_82478_, beams, 0.0F, emission, false));
    }

    private static void draw(Matrix4f view, Vec3 camera, Vec3 cameraRight, Vec3 cameraUp,
                             List<Beam> beams, float partial, boolean emission, boolean drawMotes) {
        // Depth testing stays on against the world, but depth writes are off so the overlapping
        // translucent shells do not hide each other.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        // Culling is off so the tube's far-side faces also render.
        RenderSystem.disableCull();
        BeamBlendState.apply();
        ShaderInstance shader = BeamShaders.beam;
        for (Beam beam : beams) {
            // Uniforms are set per beam before its buffers are uploaded, so each beam draws with
            // its own time and gain.
            shader.m_173356_("EffectTime").m_5985_(beam.time);
            shader.m_173356_("VisualGain").m_5985_(beam.gain);
            shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
            // Shells draw outermost first, each in its own buffer.
            for (int layer = 2; layer >= 0; layer -= 1) {
                // Tapered beams keep only the innermost shell.
                if (beam.taper && layer > 0) continue;
                RenderSystem.setShader(() -> shader);
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                // Shell scale is 0.65 for layer 0, and 0.65 + 0.43·spread or 0.65 + 1.0·spread for
                // layers 1 and 2; with spread 1 that is 1.08 and 1.65, with spread 0 all three are
                // 0.65. Alpha is 1.0, 0.96 and 0.32·spread.
                tube(b, view, camera, beam, layer == 0 ? 0.65F : 0.65F + ((layer == 1 ? 1.08F : 1.65F) - 0.65F) * beam.spread,
                    layer == 0 ? 1.0F : layer == 1 ? 0.96F : 0.32F * beam.spread, layer);
                BufferUploader.m_231202_(b.m_231175_());
            }
            // The particle setting sets the streak density: none at MINIMAL, 2 at DECREASED,
            // otherwise 3.
            ParticleStatus particles = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
            if (beam.streaks && particles != ParticleStatus.MINIMAL && beam.start.m_82554_(beam.end) >= 1.2) {
                RenderSystem.setShader(() -> shader);
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                BeamSurfaceStreaks.draw(b, view, camera, beam.start, beam.direction,
                    beam.start.m_82554_(beam.end), beam.width, beam.time,
                    particles == ParticleStatus.DECREASED ? 2 : 3);
                BufferUploader.m_231202_(b.m_231175_());
            }
            // The halo sits at the end point, oriented by the hit normal; only entity paths can
            // report a hit.
            if (beam.hit) {
                RenderSystem.setShader(() -> shader);
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                BeamImpactHalo.draw(b, view, camera, beam.end, beam.normal,
                    cameraRight, cameraUp, beam.time, 1.0F);
                BufferUploader.m_231202_(b.m_231175_());
            }
        }
        // Resets the uniforms after the loop so motes are not dimmed by the last beam's gain.
        shader.m_173356_("Emission").m_5985_(emission ? 1.0F : 0.0F);
        RenderSystem.setShader(() -> shader);
        shader.m_173356_("VisualGain").m_5985_(1.0F);
        if (drawMotes) BeamMotes.draw(view, camera, cameraRight, cameraUp, partial);
    }

    /**
     * Appends one quad centred on center, spanning size along each of right and up, with a flat
     * colour.
     */
    static void quad(BufferBuilder b, Matrix4f view, Vec3 camera, Vec3 center, Vec3 right, Vec3 up,
            double size, float red, float green, float blue, float alpha) {
        for (int i = 0; i < 4; i++) {
            // Corners run (-1,-1), (1,-1), (1,1), (-1,1), a consistent winding around the quad.
            float x = (i == 0 || i == 3) ? -1.0F : 1.0F, y = i < 2 ? -1.0F : 1.0F;
            Vec3 p = center.m_82549_(right.m_82490_(x * size)).m_82549_(up.m_82490_(y * size)).m_82546_(camera);
            // u = x + 32 keeps quad texture u in 31..33, apart from the 0..17 range tube vertices
            // use.
            b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(red, green, blue, alpha).m_7421_(x + 32.0F, y).m_5752_();
        }
    }

    private static void tube(BufferBuilder b, Matrix4f view, Vec3 camera, Beam beam,
                             float scale, float alpha, int layer) {
        // Crossing with world up degenerates for near-vertical beams, so when |y| is 0.9 or more
        // world x is used instead.
        Vec3 right = beam.direction.m_82537_(Math.abs(beam.direction.f_82480_) < 0.9
            ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = beam.direction.m_82537_(right).m_82541_(); double length = beam.start.m_82554_(beam.end);
        // One segment per 2 blocks, between 1 and 32; a 9-block beam gives ceil(4.5) = 5 segments,
        // a tapered beam always 4.
        int segments = beam.taper ? 4 : Math.min(32, Math.max(1, (int) Math.ceil(length / 2.0)));
        for (int j = 0; j < segments; j++) for (int side = 0; side < 8; side++) for (int corner = 0; corner < 4; corner++) {
            // Corners 0..3 map to (ring j, side), (j+1, side), (j+1, side+1), (j, side+1), giving
            // one quad on an octagonal prism.
            double along = (j + (corner == 1 || corner == 2 ? 1 : 0)) * length / segments;
            double angle = (side + (corner >= 2 ? 1 : 0)) * Math.PI / 4.0;
            // The radius wobbles by up to 3% along the beam as time advances; a taper shrinks it
            // to 1 − 0.65 = 0.35 of full width at the end.
            double radius = beam.width * scale * (0.97 + 0.03 * Math.sin(along * 2.0 - beam.time * 5.0F))
                * (beam.taper ? 1.0 - 0.65 * Math.pow(along / length, 1.4) : 1.0);
            Vec3 p = beam.start.m_82549_(beam.direction.m_82490_(along)).m_82549_(right.m_82490_(Math.cos(angle) * radius))
                .m_82549_(up.m_82490_(Math.sin(angle) * radius)).m_82546_(camera);
            b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(0.68F, 0.16F, 1.0F, alpha).m_7421_(layer * 8 + (float) (angle / (Math.PI * 2.0)), (float) along).m_5752_();
        }
        // caps bit 0 closes the start of the tube, bit 1 closes the end
        for (int end = 0; end < 2; end++) for (int side = 0; side < 8; side++) {
            // Each closed end becomes a fan of 8 wedges, one per side.
            if ((beam.caps & (1 << end)) == 0) continue;
            double along = end * length;
            double radius = beam.width * scale * (0.97 + 0.03 * Math.sin(along * 2.0 - beam.time * 5.0F))
                * (beam.taper ? 1.0 - 0.65 * Math.pow(along / length, 1.4) : 1.0);
            for (int corner = 0; corner < 4; corner++) {
                double angle = (side + (corner == 2 ? 1 : 0)) * Math.PI / 4.0;
                Vec3 p = beam.start.m_82549_(beam.direction.m_82490_(along));
                // Corners 0 and 3 stay at the axis while 1 and 2 lie on the rim, so each quad
                // collapses to a triangle wedge.
                if (corner == 1 || corner == 2) p = p.m_82549_(right.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius));
                p = p.m_82546_(camera);
                b.m_252986_(view, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(0.68F, 0.16F, 1.0F, alpha).m_7421_(layer * 8, (float) along).m_5752_();
            }
        }
    }
}
