/*
 * Draws an animated, additively blended construction effect around a prefab stage in world space,
 * using one snapshot of the visual director's state per frame. render is the only entry point: it
 * culls by intensity and distance, sets blend and depth state, and then draws up to three batches.
 * These are flat coloured quads for rings, beams and the helix, a shader-textured circle while
 * work is still running, and coloured triangles for the shards. It then restores render state and
 * the matrices it pushed. Nothing is stored between frames, so every shape is rebuilt from the
 * snapshot's time, seed, radii and terminal fields. The shape helpers all feed quad, tri and
 * vertex, which write into whatever buffer the caller has already begun.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renvivel.goeticlegacy.client.prefab.WorldBoxRenderer;
import com.renvivel.goeticlegacy.registries.ModShaders;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Procedural world-space construction stage. While work is in progress,
 * rotating rings turn around the anchor, a beam and helix connect a point above
 * the stage to the focus, and shards flow from around the stage toward the
 * anchor. Once the stage is terminal, a ring collapses and shards rise toward a
 * crown above the roof.
 */
final class PrefabConstructionStageRenderer {
    /**
     * Number of shards drawn per frame in either phase. Each flow shard emits two shard calls,
     * which is four triangles.
     */
    private static final int SHARDS = 84;
    /**
     * Segment count for arcs and annulus. Their angle step divides by the literal 72, so the
     * segments close a full circle only while this value stays 72.
     */
    private static final int SEGMENTS = 72;

    private PrefabConstructionStageRenderer() {}

    /**
     * Called with the frame's partial tick, so the snapshot is interpolated between ticks.
     */
    static void render(final RenderLevelStageEvent event,
                       final PrefabVisualDirector.State state) {
        final PrefabVisualDirector.StageSnapshot stage = state.stageSnapshot(event.getPartialTick());
        // A missing snapshot or an effect that has almost faded out draws nothing and leaves
        // render state untouched.
        if (stage == null || stage.intensity() <= 0.002f) return;
        // Compares squared distance from the camera to the stage centre, so stages more than 160
        // blocks away are skipped without a square root.
        if (event.getCamera().m_90583_().m_82557_(stage.center()) > 160.0 * 160.0) return;

        final WorldBoxRenderer.MatrixContext matrices = WorldBoxRenderer.prepareMatrices(event);

        RenderSystem.enableBlend();
        // Source alpha with a destination factor of one gives additive blending, so overlapping
        // layers brighten rather than cover each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent layers are hidden by world geometry
        // without hiding one another.
        RenderSystem.depthMask(false);
        Tesselator tess = Tesselator.m_85913_();
        com.mojang.blaze3d.vertex.BufferBuilder b = tess.m_85915_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        geometry(b, stage);
        // The quad batch must be uploaded before shaderCircle reuses the same buffer with a
        // different format and shader.
        BufferUploader.m_231202_(b.m_231175_());
        if (stage.terminal() == null) shaderCircle(b, stage);
        // shaderCircle may have swapped in its own shader, so the coloured shader is set again
        // before the triangle batch.
        RenderSystem.setShader(GameRenderer::m_172811_);
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        if (stage.terminal() == null) flowShards(b, stage);
        else completionShards(b, stage);
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        WorldBoxRenderer.restoreMatrices(matrices);
    }

    private static void geometry(com.mojang.blaze3d.vertex.BufferBuilder b,
                                 PrefabVisualDirector.StageSnapshot s) {
        float k = s.intensity();
        // Sine pulse that oscillates between 0.68 and 1.0 and scales the alpha of several layers.
        float pulse = 0.84f + 0.16f * Mth.m_14031_(s.time() * 0.064f);

        // Base ring and dashed rim on the stage floor, drawn in both phases and faded by intensity
        // k.
        annulus(b, s.center().f_82479_, s.floorY(), s.center().f_82481_, s.stageRadius(), 0.25,
                0.22f, 0.48f, 1.0f, 0.24f * k);
        arcs(b, s.center().f_82479_, s.floorY() + 0.018, s.center().f_82481_,
                s.stageRadius() * 0.91, 0.085, s.time() * 0.003, 8, 0.18,
                0.76f, 0.36f, 1.0f, 0.48f * k * pulse);

        if (s.terminal() == null) working(b, s, k, pulse);
        else completion(b, s, k);
    }

    private static void working(com.mojang.blaze3d.vertex.BufferBuilder b,
                                PrefabVisualDirector.StageSnapshot s, float k, float pulse) {
        Vec3 a = s.anchor();
        Vec3 f = s.focus();
        // Ring radius is 48% of the stage radius, clamped to 6.2..13.5. For example, a radius of
        // 20 gives 9.6 and a radius of 40 is capped at 13.5.
        double ringRadius = Math.max(6.2, Math.min(13.5, s.stageRadius() * 0.48));
        double ringY = s.floorY() + 0.035;
        // Each ring below turns at its own multiple of this spin, and the second and the source
        // ring turn the other way.
        double spin = s.time() * 0.012;
        arcs(b, a.f_82479_, ringY, a.f_82481_, ringRadius, 0.34, spin, 6, 0.25,
                0.92f, 0.20f, 1.0f, 0.72f * k);
        arcs(b, a.f_82479_, ringY + 0.018, a.f_82481_, ringRadius * 0.78, 0.17, -spin * 1.46,
                9, 0.19, 1.0f, 0.68f, 0.20f, 0.82f * k * pulse);
        arcs(b, a.f_82479_, ringY + 0.036, a.f_82481_, ringRadius * 0.47, 0.12, spin * 2.10,
                5, 0.22, 0.40f, 0.84f, 1.0f, 0.76f * k);
        ticks(b, a.f_82479_, ringY + 0.025, a.f_82481_, ringRadius * 0.84, ringRadius * 1.05,
                24, spin * 0.42, 0.075, 0.88f, 0.42f, 1.0f, 0.70f * k);

        // The source sits above the anchor and at least 10 blocks above the focus, so the beam
        // axis is never short enough for beam or helix to skip it.
        double sourceY = Math.max(s.roofY() + 11.0, f.f_82480_ + 10.0);
        Vec3 source = new Vec3(a.f_82479_, sourceY, a.f_82481_);
        // Three concentric beams run from a wide faint sheath to a thin bright core. Thinner beams
        // use fewer sides.
        beam(b, source, f, 0.56, 0.34f, 0.24f, 1.0f, 0.045f * k, 12);
        beam(b, source, f, 0.24, 0.48f, 0.56f, 1.0f, 0.14f * k, 10);
        beam(b, source, f, 0.06, 1.0f, 0.82f, 0.48f, 0.48f * k * pulse, 8);
        helix(b, source, f, 0.34, s.time() * 0.055, 0.035, 0.88f, 0.42f, 1.0f, 0.20f * k);

        arcs(b, a.f_82479_, sourceY, a.f_82481_, ringRadius * 0.40, 0.23, -spin * 1.8,
                7, 0.20, 0.64f, 0.46f, 1.0f, 0.70f * k);
        // scan runs from 0 to 1 every 100 time units, so the annulus climbs from just above the
        // floor to the source height and then jumps back down.
        double scan = fract(s.time() * 0.010);
        double scanY = Mth.m_14139_(scan, s.floorY() + 0.30, sourceY);
        annulus(b, a.f_82479_, scanY, a.f_82481_, ringRadius * 0.55, 0.20, 1.0f, 0.72f, 0.28f, 0.68f * k);
    }

    private static void shaderCircle(com.mojang.blaze3d.vertex.BufferBuilder b,
                                     PrefabVisualDirector.StageSnapshot s) {
        ShaderInstance shader = ModShaders.getMagicCircleShader();
        // With no shader available the circle is skipped entirely and no buffer is begun.
        if (shader == null) return;
        RenderSystem.setShader(() -> shader);
        // Each uniform is set only if the shader declares it, so a shader without one of them
        // still draws.
        if (shader.m_173356_("Time") != null) {
            shader.m_173356_("Time").m_5985_(s.time());
        }
        if (shader.m_173356_("Progress") != null) {
            // Progress is a tenth of intensity with a floor of 0.001. Full intensity sends 0.1.
            shader.m_173356_("Progress").m_5985_(Math.max(0.001f, s.intensity() * 0.10f));
        }
        if (shader.m_173356_("Aspect") != null) {
            shader.m_173356_("Aspect").m_5985_(1.0f);
        }

        // Half-size of the textured quad, clamped independently of the full stage radius.
        double r = Math.max(5.6, Math.min(12.8, s.stageRadius() * 0.46));
        double x = s.anchor().f_82479_;
        double y = s.floorY() + 0.064;
        double z = s.anchor().f_82481_;
        // Two triangles cover a flat square on the floor with texture coordinates running from 0
        // to 1 across it, and the shader draws the circle inside that square.
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
        b.m_5483_(x - r, y, z - r).m_7421_(0.0f, 0.0f).m_5752_();
        b.m_5483_(x + r, y, z - r).m_7421_(1.0f, 0.0f).m_5752_();
        b.m_5483_(x + r, y, z + r).m_7421_(1.0f, 1.0f).m_5752_();
        b.m_5483_(x - r, y, z - r).m_7421_(0.0f, 0.0f).m_5752_();
        b.m_5483_(x + r, y, z + r).m_7421_(1.0f, 1.0f).m_5752_();
        b.m_5483_(x - r, y, z + r).m_7421_(0.0f, 1.0f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void completion(com.mojang.blaze3d.vertex.BufferBuilder b,
                                   PrefabVisualDirector.StageSnapshot s, float k) {
        float t = s.terminalTime();
        // closing goes from 0 to 1 over the first 72 units of terminal time and then stays at 1.
        float closing = Mth.m_14036_(t / 72.0f, 0.0f, 1.0f);
        // The ring shrinks from just beyond the stage radius to 0.5. With radius 20 at terminal
        // time 36 it is halfway, at 10.75.
        double radius = Mth.m_14139_(closing, s.stageRadius() * 1.05, 0.5);
        // Alpha follows half a sine wave: zero when collapse starts, 0.88 at terminal time 36, and
        // zero again when collapse ends, at which point arcs skips the ring.
        float alpha = Mth.m_14031_(closing * Mth.f_14135_) * 0.88f;
        arcs(b, s.center().f_82479_, s.roofY() + 6.0, s.center().f_82481_, radius, 0.38,
                s.time() * 0.045, 10, 0.18, 0.82f, 0.42f, 1.0f, alpha * k);
        ticks(b, s.center().f_82479_, s.floorY() + 0.04, s.center().f_82481_,
                Math.max(0.4, radius * 0.76), Math.max(0.7, radius), 16,
                -s.time() * 0.026, 0.10, 0.42f, 0.86f, 1.0f, alpha * k);
    }

    private static void flowShards(com.mojang.blaze3d.vertex.BufferBuilder b,
                                   PrefabVisualDirector.StageSnapshot s) {
        Vec3 anchor = s.anchor();
        // Each shard follows a quadratic curve from its own floor start, bending toward a point 7
        // above the roof centre and ending just above the anchor.
        Vec3 control = new Vec3(s.center().f_82479_, s.roofY() + 7.0, s.center().f_82481_);
        Vec3 end = new Vec3(anchor.f_82479_, Math.max(anchor.f_82480_ + 2.0, s.focus().f_82480_ + 0.8), anchor.f_82481_);
        for (int i = 0; i < SHARDS; i++) {
            // Every shard takes its random values from the stage seed plus a different multiple of
            // its index, so the layout is stable from frame to frame for a given seed.
            double rnd = unit(s.seed() + i * -7046029254386353131L);
            double angle = rnd * 6.2831854820251465 + i * 2.3999632297;
            // Start radius spans 0.65 to 1.23 times the stage radius, and start height spans 0.4
            // to 4.4 above the floor.
            double r = s.stageRadius() * (0.65 + unit(s.seed() - i * 47L) * 0.58);
            Vec3 start = new Vec3(s.center().f_82479_ + Math.cos(angle) * r,
                    s.floorY() + 0.4 + unit(s.seed() + i * 19L) * 4.0,
                    s.center().f_82481_ + Math.sin(angle) * r);
            // Speed depends on i % 9, so shards move out of step. fract wraps each one back to its
            // start after it reaches the end.
            double phase = fract(rnd + s.time() * (0.006 + (i % 9) * 0.00028));
            Vec3 p = quadratic(start, control, end, phase);
            // Orbit and drift around the curved route; the sine envelope brings
            // the orbit to zero at both endpoints.
            double orbit = phase * 6.2831854820251465 * (2 + i % 3) + s.time() * (0.105 + (i % 5) * 0.008);
            double orbitRadius = Math.sin(phase * Math.PI) * (0.22 + (i % 4) * 0.09);
            double drift = 0.10 + (i % 3) * 0.025;
            p = p.m_82520_(Math.cos(orbit) * orbitRadius
                            + Math.sin(s.time() * 0.071 + i * 1.37) * drift,
                    Math.sin(orbit * 1.7) * orbitRadius * 0.42
                            + Math.sin(s.time() * 0.093 + i) * drift,
                    Math.sin(orbit) * orbitRadius
                            + Math.cos(s.time() * 0.067 + i * 1.91) * drift);
            // Alpha is zero at both ends of the route, which hides the jump when phase wraps.
            float alpha = (float) Math.sin(phase * Math.PI) * s.intensity();
            double size = 0.27 + (i % 7) * 0.045;
            double spin = s.time() * (0.19 + (i % 6) * 0.022) + rnd * 6.2831854820251465;
            // Every fourth shard gets the warm orange colours and the rest get violet ones.
            boolean warm = (i & 3) == 0;
            shard(b, p, size, spin, warm ? 1.0f : 0.76f, warm ? 0.56f : 0.26f,
                    warm ? 0.20f : 1.0f, alpha * 0.94f);
            // The trail sits a little behind on the bare curve, without the orbit offset, and is
            // clamped to the start while phase is below 0.025.
            Vec3 tail = quadratic(start, control, end, Math.max(0.0, phase - 0.025));
            shard(b, tail, size * 0.55, spin - 0.5, warm ? 1.0f : 0.62f,
                    warm ? 0.34f : 0.18f, warm ? 0.16f : 0.86f, alpha * 0.30f);
        }
    }

    private static void completionShards(com.mojang.blaze3d.vertex.BufferBuilder b,
                                         PrefabVisualDirector.StageSnapshot s) {
        Vec3 crown = new Vec3(s.center().f_82479_, s.roofY() + 6.0, s.center().f_82481_);
        for (int i = 0; i < SHARDS; i++) {
            double angle = unit(s.seed() + i * -3335678366873096957L) * 6.2831854820251465;
            // Start radius spans 0.28 to 1.18 times the stage radius, and start height is spread
            // between floor and roof.
            double radius = s.stageRadius() * (0.28 + unit(s.seed() + i * 73L) * 0.90);
            Vec3 start = new Vec3(s.center().f_82479_ + Math.cos(angle) * radius,
                    s.floorY() + unit(s.seed() - i * 19L) * (s.roofY() - s.floorY()),
                    s.center().f_82481_ + Math.sin(angle) * radius);
            // Shards leave in order, 0.42 time units apart, and each takes 70 units to reach the
            // crown. Shard 83 leaves at 34.86 and arrives at 104.86. Phase does not wrap, so each
            // shard flies once.
            double phase = Mth.m_14008_((s.terminalTime() - i * 0.42) / 70.0, 0.0, 1.0);
            // The control point is turned 1.35 radians from the start angle and lifted 3.5 above
            // the crown, which curves each route into a swirl.
            Vec3 control = new Vec3(s.center().f_82479_ + Math.cos(angle + 1.35) * radius * 0.42,
                    crown.f_82480_ + 3.5,
                    s.center().f_82481_ + Math.sin(angle + 1.35) * radius * 0.42);
            Vec3 p = quadratic(start, control, crown, phase);
            float alpha = (float) Math.sin(phase * Math.PI) * s.intensity();
            shard(b, p, 0.30 + (i % 6) * 0.045, s.time() * (0.22 + (i % 5) * 0.025) + angle,
                    0.88f, 0.38f, 1.0f, alpha * 0.92f);
        }
    }

    private static void beam(com.mojang.blaze3d.vertex.BufferBuilder b,
                             Vec3 from, Vec3 to, double radius, float r, float g, float bl,
                             float a, int segments) {
        Vec3 axis = to.m_82546_(from);
        // A near-zero axis or near-zero alpha draws nothing.
        if (axis.m_82556_() < 1.0e-5 || a <= 0.001f) return;
        Vec3 w = axis.m_82541_();
        // u and v form a unit basis perpendicular to the axis. When the axis is vertical, the
        // cross product with up vanishes and the X axis is used instead.
        Vec3 u = w.m_82537_(new Vec3(0, 1, 0));
        if (u.m_82556_() < 1.0e-4) u = w.m_82537_(new Vec3(1, 0, 0));
        u = u.m_82541_();
        Vec3 v = w.m_82537_(u).m_82541_();
        for (int i = 0; i < segments; i++) {
            double t0 = i * 6.2831855F / segments;
            double t1 = (i + 1) * 6.2831855F / segments;
            Vec3 o0 = u.m_82490_(Math.cos(t0) * radius).m_82549_(v.m_82490_(Math.sin(t0) * radius));
            Vec3 o1 = u.m_82490_(Math.cos(t1) * radius).m_82549_(v.m_82490_(Math.sin(t1) * radius));
            // Each side connects the same angular slice of the circle at both ends, so the
            // segments together make an open tube.
            quad(b, from.m_82549_(o0), from.m_82549_(o1), to.m_82549_(o1), to.m_82549_(o0), r, g, bl, a);
        }
    }

    private static void helix(com.mojang.blaze3d.vertex.BufferBuilder b,
                              Vec3 from, Vec3 to, double radius, double phase, double width,
                              float r, float g, float bl, float a) {
        Vec3 axis = to.m_82546_(from);
        if (axis.m_82556_() < 1.0e-5) return;
        Vec3 w = axis.m_82541_();
        Vec3 u = w.m_82537_(new Vec3(0, 1, 0));
        if (u.m_82556_() < 1.0e-4) u = w.m_82537_(new Vec3(1, 0, 0));
        u = u.m_82541_(); Vec3 v = w.m_82537_(u).m_82541_();
        int steps = 30;
        for (int i = 0; i < steps; i++) {
            double t0 = i / (double) steps, t1 = (i + 1) / (double) steps;
            // The ribbon makes five full turns around the axis between the two ends, and phase
            // rotates the whole spiral over time.
            double a0 = phase + t0 * 6.2831854820251465 * 5.0;
            double a1 = phase + t1 * 6.2831854820251465 * 5.0;
            Vec3 p0 = from.m_82549_(axis.m_82490_(t0)).m_82549_(u.m_82490_(Math.cos(a0) * radius)).m_82549_(v.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = from.m_82549_(axis.m_82490_(t1)).m_82549_(u.m_82490_(Math.cos(a1) * radius)).m_82549_(v.m_82490_(Math.sin(a1) * radius));
            // side is perpendicular to both the local step and the axis, and width is half the
            // ribbon's width.
            Vec3 side = p1.m_82546_(p0).m_82537_(w).m_82541_().m_82490_(width);
            quad(b, p0.m_82546_(side), p1.m_82546_(side), p1.m_82549_(side), p0.m_82549_(side), r, g, bl, a);
        }
    }

    private static void arcs(com.mojang.blaze3d.vertex.BufferBuilder b,
                             double x, double y, double z, double outer,
                             double thickness, double offset, int count, double gap,
                             float r, float g, float bl, float a) {
        // thickness is a half-width, so the inner edge radius - thickness must stay positive.
        if (outer <= thickness || a <= 0.001f) return;
        for (int segment = 0; segment < SEGMENTS; segment++) {
            // count dashes share the 72 segments, and a segment is skipped when its position
            // within its dash falls past 1 - gap. With count 8 and gap 0.18, each dash has 9
            // segments and the last, at 0.889, is left out.
            double local = fract(segment * count / (double) SEGMENTS);
            if (local > 1.0 - gap) continue;
            double a0 = offset + segment * 6.2831855F / 72.0F;
            double a1 = offset + (segment + 1) * 6.2831855F / 72.0F;
            ringQuad(b, x, y, z, outer, thickness, a0, a1, r, g, bl, a);
        }
    }

    private static void annulus(com.mojang.blaze3d.vertex.BufferBuilder b,
                                double x, double y, double z, double radius,
                                double thickness, float r, float g, float bl, float a) {
        if (radius <= thickness || a <= 0.001f) return;
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = i * 6.2831855F / 72.0F;
            double a1 = (i + 1) * 6.2831855F / 72.0F;
            ringQuad(b, x, y, z, radius, thickness, a0, a1, r, g, bl, a);
        }
    }

    private static void ringQuad(com.mojang.blaze3d.vertex.BufferBuilder b,
                                 double x, double y, double z, double radius,
                                 double thickness, double a0, double a1,
                                 float r, float g, float bl, float a) {
        // The band spans radius ± thickness at one height, so it is flat and faces straight up.
        double inner = radius - thickness, outer = radius + thickness;
        quad(b, new Vec3(x + Math.cos(a0) * inner, y, z + Math.sin(a0) * inner),
                new Vec3(x + Math.cos(a1) * inner, y, z + Math.sin(a1) * inner),
                new Vec3(x + Math.cos(a1) * outer, y, z + Math.sin(a1) * outer),
                new Vec3(x + Math.cos(a0) * outer, y, z + Math.sin(a0) * outer), r, g, bl, a);
    }

    private static void ticks(com.mojang.blaze3d.vertex.BufferBuilder b,
                              double x, double y, double z, double inner,
                              double outer, int count, double offset, double width,
                              float r, float g, float bl, float a) {
        // Strokes are spaced evenly around the full circle, starting at offset.
        for (int i = 0; i < count; i++) {
            double angle = offset + i * 6.2831855F / count;
            segment(b, new Vec3(x + Math.cos(angle) * inner, y, z + Math.sin(angle) * inner),
                    new Vec3(x + Math.cos(angle) * outer, y, z + Math.sin(angle) * outer), width, r, g, bl, a);
        }
    }

    private static void polygon(com.mojang.blaze3d.vertex.BufferBuilder b,
                                double x, double y, double z, double radius,
                                int sides, double offset, double width,
                                float r, float g, float bl, float a) {
        for (int i = 0; i < sides; i++) {
            double a0 = offset + i * 6.2831855F / sides;
            double a1 = offset + (i + 1) * 6.2831855F / sides;
            segment(b, new Vec3(x + Math.cos(a0) * radius, y, z + Math.sin(a0) * radius),
                    new Vec3(x + Math.cos(a1) * radius, y, z + Math.sin(a1) * radius), width, r, g, bl, a);
        }
    }

    private static void diamonds(com.mojang.blaze3d.vertex.BufferBuilder b,
                                 double x, double y, double z, double radius,
                                 int count, double offset, double size,
                                 float r, float g, float bl, float a) {
        for (int i = 0; i < count; i++) {
            double angle = offset + i * 6.2831855F / count;
            Vec3 c = new Vec3(x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius);
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 side = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            quad(b, c.m_82549_(radial.m_82490_(size)), c.m_82549_(side.m_82490_(size * 0.55)),
                    c.m_82546_(radial.m_82490_(size)), c.m_82546_(side.m_82490_(size * 0.55)),
                    r, g, bl, a);
        }
    }

    private static void segment(com.mojang.blaze3d.vertex.BufferBuilder b, Vec3 a, Vec3 c,
                                double width, float r, float g, float bl, float alpha) {
        Vec3 d = c.m_82546_(a);
        // Only horizontal length is used, so the strip lies flat. A purely vertical segment draws
        // nothing.
        double len = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        if (len < 1.0e-5) return;
        Vec3 side = new Vec3(-d.f_82481_ / len * width, 0, d.f_82479_ / len * width);
        quad(b, a.m_82546_(side), c.m_82546_(side), c.m_82549_(side), a.m_82549_(side), r, g, bl, alpha);
    }

    private static void shard(com.mojang.blaze3d.vertex.BufferBuilder b, Vec3 p,
                              double size, double phase, float r, float g, float bl, float a) {
        if (a <= 0.001f) return;
        // forward turns around the vertical axis with phase and tilts up and down at a different
        // rate, which makes the shard tumble.
        Vec3 forward = new Vec3(Math.cos(phase), Math.sin(phase * 0.73) * 0.55, Math.sin(phase)).m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-4) side = new Vec3(1, 0, 0);
        side = side.m_82541_(); Vec3 up = side.m_82537_(forward).m_82541_();
        // Two triangles lie in perpendicular planes, one pointing along up and one along forward.
        // The second is drawn at 72% alpha.
        tri(b, p.m_82549_(up.m_82490_(size)), p.m_82546_(up.m_82490_(size * 0.72)).m_82546_(side.m_82490_(size * 0.72)),
                p.m_82546_(up.m_82490_(size * 0.72)).m_82549_(side.m_82490_(size * 0.72)), r, g, bl, a);
        tri(b, p.m_82549_(forward.m_82490_(size)), p.m_82546_(forward.m_82490_(size * 0.72)).m_82546_(side.m_82490_(size * 0.58)),
                p.m_82546_(forward.m_82490_(size * 0.72)).m_82549_(side.m_82490_(size * 0.58)), r, g, bl, a * 0.72f);
    }

    private static Vec3 quadratic(Vec3 a, Vec3 b, Vec3 c, double t) {
        // Quadratic Bézier point: t = 0 gives a, t = 1 gives c, and b pulls the curve toward it
        // without lying on it.
        double u = 1.0 - t;
        return new Vec3(u * u * a.f_82479_ + 2 * u * t * b.f_82479_ + t * t * c.f_82479_,
                u * u * a.f_82480_ + 2 * u * t * b.f_82480_ + t * t * c.f_82480_,
                u * u * a.f_82481_ + 2 * u * t * b.f_82481_ + t * t * c.f_82481_);
    }

    private static void quad(com.mojang.blaze3d.vertex.BufferBuilder b, Vec3 a, Vec3 q, Vec3 c,
                             Vec3 d, float r, float g, float bl, float al) {
        vertex(b, a, r, g, bl, al); vertex(b, q, r, g, bl, al);
        vertex(b, c, r, g, bl, al); vertex(b, d, r, g, bl, al);
    }

    private static void tri(com.mojang.blaze3d.vertex.BufferBuilder b, Vec3 a, Vec3 c,
                            Vec3 d, float r, float g, float bl, float al) {
        vertex(b, a, r, g, bl, al); vertex(b, c, r, g, bl, al); vertex(b, d, r, g, bl, al);
    }

    private static void vertex(com.mojang.blaze3d.vertex.BufferBuilder b, Vec3 p,
                               float r, float g, float bl, float a) {
        // Writes position and colour only, so it fits the position-colour format that render
        // begins.
        b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_).m_85950_(r, g, bl, a).m_5752_();
    }

    private static double unit(long value) {
        // Mixes the 64 bits so that nearby inputs, such as seed plus consecutive small multiples,
        // give unrelated outputs.
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        // The top 53 bits scaled by 1/2^53 give a double in [0, 1) that can never reach 1.
        return (value >>> 11) * (1.0 / 9_007_199_254_740_992.0);
    }

    private static double fract(double value) {
        // Uses floor, so negative inputs still land in [0, 1): -0.25 becomes 0.75.
        return value - Math.floor(value);
    }
}
