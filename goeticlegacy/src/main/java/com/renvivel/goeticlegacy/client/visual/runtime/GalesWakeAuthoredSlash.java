/*
 * Builds the first-person slash ribbon for one attack stage and progress. A stage's blade path is
 * sampled once into a cached track of root, blade, arc-length and facing samples. Each of the five
 * styles turns that track into quads whose alpha follows an age-based fade. Stage 2 goes to the
 * thrust builder, stages 0 and 3 use the first stroke window, 1 and 4 the second, and other stages
 * draw nothing. Output appears only while progress lies strictly between the stroke start and .72.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Evaluates the authored slash ribbon at the current attack progress.
 *
 * <p>The blade sweep is sampled in 48 consecutive segments. Five layers share
 * one timed edge profile; after the stroke ends each layer drifts outward
 * while losing opacity.
 */
final class GalesWakeAuthoredSlash {
    /**
     * Each quad spans two neighbouring samples, so tracks hold 49 samples, indices 0 to 48.
     */
    static final int SEGMENTS = 48;
    /**
     * Progress window of the first stroke; the second stroke uses .18 to .37.
     */
    static final float FROM = .16f;
    static final float TO = .34f;

    /**
     * Inner and outer are fractions of the root-to-tip vector. Lag delays a layer behind the
     * blade, hold and fade time its fade-out, and drift sets its outward spread after the stroke.
     */
    record Style(String name, GalesWakeRibbonMaterial.Layer material, float inner, float outer, float lag, float hold, float fade, float drift) {}

    record Draw(Style style, List<GalesWakeFirstPersonRibbon.Vertex> vertices) {}

    /**
     * After the name come texture, colour and alpha, the additive flag, then inner, outer, lag,
     * hold, fade and drift.
     */
    static final List<Style> STYLES = List.of(
            style("tail", "slash_wind_soft", .24f, .60f, .48f, .65f, false, .18f, 1.62f, .025f, .08f, .18f, .22f),
            style("shell", "slash_wind_soft", .24f, .72f, .57f, .70f, true, .10f, 1.48f, 0f, .08f, .17f, .12f),
            style("dark", "slash_wind_core", .018f, .065f, .055f, .86f, false, .04f, .94f, 0f, .04f, .11f, 0f),
            style("core", "slash_wind_core", .79f, 1f, .92f, 1f, true, .08f, 1.16f, 0f, .065f, .14f, .02f),
            style("streak", "wind_streak", .38f, .84f, .66f, .95f, true, .45f, 1.53f, .012f, .09f, .20f, .18f));

    private static Style style(String name, String texture, float r, float g, float b, float a, boolean additive,
            float inner, float outer, float lag, float hold, float fade, float drift) {
        return new Style(name, GalesWakeRibbonMaterial.layer(texture, r, g, b, a, additive), inner, outer, lag, hold, fade, drift);
    }

    static List<Draw> build(GalesWakeFirstPersonPose rig, float progress, boolean mirror) {
        return build(rig, 0, progress, mirror);
    }

    static List<Draw> build(GalesWakeFirstPersonPose rig, int stage, float progress, boolean mirror) {
        if (stage == 2) return GalesWakeThrustSlash.build(rig, progress, mirror);
        int stroke = stroke(stage);
        if (rig == null || stroke < 0 || !Float.isFinite(progress)) return List.of();
        float from = stroke == 0 ? FROM : .18f;
        float to = stroke == 0 ? TO : .37f;
        if (progress <= from || progress >= .72f) return List.of();
        var track = track(rig, stage, mirror);
        var roots = track.roots; var blades = track.blades; var distances = track.distances; var facing = track.facing;
        // Total arc length of the tip path; a path that barely moves draws nothing.
        float length = distances[SEGMENTS];
        if (length < 1e-5f) return List.of();
        var draws = new ArrayList<Draw>();
        for (var style : STYLES) {
            var slices = new ArrayList<GalesWakeFirstPersonRibbon.Vertex>();
            // Grows linearly after the stroke: tail drift .22 at progress .49 with to .34 gives
            // .22 × .15 / .3 = .11.
            float expansion = style.drift * Math.max(0, progress - to) / .3f;
            for (int i = 0; i < SEGMENTS; i++) {
                // Fixed corner order: inner and outer at this sample, then
                // outer and inner at the next one.
                for (int corner : new int[] {0, 1, 3, 2}) {
                    int sample = i + corner / 2;
                    boolean outer = (corner & 1) == 1;
                    float time = from + (to - from) * sample / SEGMENTS;
                    // Age is how long ago the blade passed this sample, less the layer's lag. For
                    // the core layer at sample 24 of the first stroke, time is .16 + .18 × 24 / 48
                    // = .25; at progress .40 the age is .15.
                    float age = progress - time - style.lag - (stroke == 1 ? .008f : 0);
                    // Fades in over .018 of age, then out between hold and hold plus fade. In the
                    // core example, the fade-out smoothstep over .065 to .205 gives about .66, so
                    // alpha is about .34.
                    float alpha = smooth(0, .018f, age) * (1 - smooth(style.hold, style.hold + style.fade * (stroke == 1 ? .85f : 1f), age));
                    float radius = (outer ? style.outer : style.inner) + expansion;
                    // Point along the blade, pushed along the facing normal in
                    // proportion to its distance from radius 0.6.
                    var point = new Vector3f(blades[sample]).mul(radius).add(roots[sample])
                            .fma((radius - .6f) * (stroke == 0 ? 1.2f : 1.35f), facing[sample]);
                    // The second coordinate runs along the path from 0 at the stroke start to 1 at
                    // its end. The third is 0 on the inner edge and 1 on the outer.
                    slices.add(new GalesWakeFirstPersonRibbon.Vertex(point, distances[sample] / length, outer ? 1 : 0, alpha));
                }
            }
            // Layers fully transparent at this progress are left out.
            if (slices.stream().anyMatch(v -> v.alpha() > 0)) draws.add(new Draw(style, slices));
        }
        return draws;
    }

    static int stroke(int stage) { return switch (stage) { case 0, 3 -> 0; case 1, 4 -> 1; default -> -1; }; }

    static final class Track {
        private final Vector3f[] roots, blades, facing;
        private final float[] distances;

        private Track(Vector3f[] roots, Vector3f[] blades, Vector3f[] facing, float[] distances) {
            this.roots = roots; this.blades = blades; this.facing = facing; this.distances = distances;
        }
    }

    /** Returns the cached blade track for a stage and side, sampling it on first use. */
    static Track track(GalesWakeFirstPersonPose rig, int stage, boolean mirror) {
        // Each stage has two slots, one per side; stage 4 mirrored uses slot 9.
        int slot = stage * 2 + (mirror ? 1 : 0);
        var track = rig.slashTracks[slot];
        // Sampled on first use of a slot and reused on later frames.
        return track != null ? track : (rig.slashTracks[slot] = sampleTrack(rig, stage, mirror));
    }

    private static Track sampleTrack(GalesWakeFirstPersonPose rig, int stage, boolean mirror) {
        int stroke = stroke(stage);
        float from = stroke == 0 ? FROM : .18f;
        float to = stroke == 0 ? TO : .37f;
        var roots = new Vector3f[SEGMENTS + 1];
        var blades = new Vector3f[SEGMENTS + 1];
        var distances = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            var m = rig.bladeModelMatrix(stage, from + (to - from) * i / SEGMENTS, mirror);
            var root = roots[i] = m.transformPosition(GalesWakeBladeGeometry.root());
            blades[i] = m.transformPosition(GalesWakeBladeGeometry.tip()).sub(root);
            // Cumulative length of the path traced by the blade tip, root plus blade.
            if (i > 0) distances[i] = distances[i - 1] + new Vector3f(roots[i]).add(blades[i])
                    .distance(new Vector3f(roots[i - 1]).add(blades[i - 1]));
        }
        var facing = new Vector3f[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            // Central difference, one-sided at the two ends.
            int a = Math.max(0, i - 1), b = Math.min(SEGMENTS, i + 1);
            var tangent = new Vector3f(roots[b]).add(blades[b]).sub(roots[a]).sub(blades[a]);
            // The tangent turned a quarter turn in the XY plane, so the normal lies in that plane.
            var normal = new Vector3f(-tangent.y, tangent.x, 0);
            // A stalled tip keeps the previous normal, or +Y at the first sample.
            if (normal.lengthSquared() < 1e-8f) normal.set(i == 0 ? new Vector3f(0, 1, 0) : facing[i - 1]);
            else normal.normalize();
            // The normal is flipped to agree with the blade direction at the first sample and with
            // the previous normal afterwards. This keeps neighbouring samples on the same side.
            if (normal.dot(i == 0 ? blades[i] : facing[i - 1]) < 0) normal.negate();
            facing[i] = normal;
        }
        return new Track(roots, blades, facing, distances);
    }

    private static float smooth(float a, float b, float value) {
        float t = Math.max(0, Math.min(1, (value - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}
