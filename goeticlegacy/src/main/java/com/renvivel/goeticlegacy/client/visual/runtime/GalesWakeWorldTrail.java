/*
 * Collects blade root and tip samples for one attack, then converts them into ribbon vertices for
 * drawing. An attack is identified by its serial, stage and start time, and any change to these
 * discards earlier samples. Samples are kept only while attack progress lies between 0.12 and 0.4,
 * at most one per progress bucket, in non-decreasing bucket order. build turns the samples into a
 * thrust shape for stage 2, or into one faded ribbon per authored style for swing stages.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Recorded blade edge samples of one attack, used to draw the cut trail. */
final class GalesWakeWorldTrail {
    record Sample(Vec3 root, Vec3 tip, float progress) {}
    private final ArrayList<Sample> samples = new ArrayList<>();
    /**
     * These sentinel values ensure that the first add always counts as a new attack and resets the
     * state.
     */
    private long serial = Long.MIN_VALUE; private int stage = -1; private double start = Double.NaN; private int bucket = -1;
    long frame;
    void add(long serial, int stage, double start, long frame, Sample sample) {
        // The start time is compared with !=, so a NaN start never matches and resets on every
        // call.
        if (this.serial != serial || this.stage != stage || this.start != start) { samples.clear(); bucket = -1; this.serial = serial; this.stage = stage; this.start = start; }
        // The frame is stamped before any sample is rejected, so the trail stays alive for
        // eviction purposes even when nothing is stored.
        this.frame = frame; if (!Double.isFinite(sample.root.m_82556_()) || !Double.isFinite(sample.tip.m_82556_())) return;
        float p = sample.progress; if (!Float.isFinite(p) || p < .12F || p > .4F) return;
        // Buckets split the 0.12–0.4 window into 48 steps: a progress of 0.26 gives (0.14 / 0.28)
        // × 48 = 24, and 0.4 gives 48. A sample whose bucket is lower than the last stored one is
        // ignored.
        int next = Math.min(48, (int) ((p - .12F) / .28F * 48F)); if (next < bucket) return;
        // If the root jumps more than 4 units (squared distance 16) between samples, the stored
        // history is discarded and a new run starts.
        if (!samples.isEmpty() && samples.get(samples.size() - 1).root.m_82557_(sample.root) > 16D) { samples.clear(); bucket = -1; }
        // A sample that falls in the same bucket replaces the last one, so each bucket holds the
        // newest sample.
        if (next == bucket) samples.set(samples.size() - 1, sample); else { samples.add(sample); bucket = next; }
    }
    boolean matches(long serial, int stage, double start) { return this.serial == serial && this.stage == stage && this.start == start; }
    List<Sample> samples() { return List.copyOf(samples); }
    /** Swings need at least two samples inside the stroke window; the thrust stage uses a single sample. */
    List<GalesWakeAuthoredSlash.Draw> build(float progress, Vec3 origin, boolean mirror) {
        // Nothing is drawn once progress reaches 0.72, or if no samples are stored.
        if (samples.isEmpty() || !Float.isFinite(progress) || progress >= .72F) return List.of();
        if (stage == 2) {
            // The thrust uses the last sample with progress at or below 0.34, or falls back to the
            // first sample. Its width is 0.52 of the root-to-tip length.
            Sample sample = samples.get(0); for (Sample next : samples) if (next.progress <= .34F) sample = next;
            Vector3f root = relative(sample.root, origin), tip = relative(sample.tip, origin);
            return GalesWakeThrustSlash.build(root, tip, progress, root.distance(tip) * 0.52F, mirror);
        }
        int stroke = GalesWakeAuthoredSlash.stroke(stage); if (stroke < 0) return List.of();
        // Swing stroke 0 draws samples with progress 0.16–0.34, and other strokes draw 0.18–0.37.
        float from = stroke == 0 ? .16F : .18F, to = stroke == 0 ? .34F : .37F;
        List<Sample> track = samples.stream().filter(s -> s.progress >= from && s.progress <= to).toList();
        if (track.size() < 2) return List.of();
        ArrayList<GalesWakeAuthoredSlash.Draw> draws = new ArrayList<>();
        for (GalesWakeAuthoredSlash.Style style : GalesWakeAuthoredSlash.STYLES) {
            ArrayList<GalesWakeFirstPersonRibbon.Vertex> vertices = new ArrayList<>();
            // The corners 0, 1, 3, 2 give inner i, outer i, outer i+1, inner i+1. corner / 2 picks
            // the sample, and corner & 1 picks inner or outer.
            for (int i = 0; i < track.size() - 1; i++) for (int corner : new int[]{0,1,3,2}) {
                Sample sample = track.get(i + corner / 2);
                float age = progress - sample.progress - style.lag() - (stroke == 1 ? .008F : 0F);
                // Alpha fades in over 0.018 of age and fades out after hold over fade, which is
                // shortened by 15% for stroke 1. Example: with hold 0.1 and fade 0.2 on stroke 0,
                // an age of 0.2 gives 1 − smooth(0.5) = 0.5.
                float alpha = smooth(0F, .018F, age) * (1F - smooth(style.hold(), style.hold() + style.fade() * (stroke == 1 ? .85F : 1F), age));
                // The radius is a fraction along root-to-tip. Drift widens it after the window
                // ends: at progress 0.49 with to = 0.34, the inner or outer edge grows by drift ×
                // 0.5.
                float radius = ((corner & 1) == 1 ? style.outer() : style.inner()) + style.drift() * Math.max(0F, progress - to) / .30F;
                Vector3f point = relative(sample.root, origin).lerp(relative(sample.tip, origin), radius);
                // The texture coordinate runs from 0 to 1 across the stroke window, using each
                // sample's progress.
                vertices.add(new GalesWakeFirstPersonRibbon.Vertex(point, (sample.progress - from) / (to - from), corner & 1, alpha));
            }
            // A style whose vertices are all fully transparent adds no draw.
            if (vertices.stream().anyMatch(v -> v.alpha() > 0F)) draws.add(new GalesWakeAuthoredSlash.Draw(style, vertices));
        }
        return draws;
    }
    /**
     * Offsets from the origin are computed in double before narrowing, so float precision holds
     * far from the world origin.
     */
    private static Vector3f relative(Vec3 p, Vec3 origin) { return new Vector3f((float)(p.f_82479_ - origin.f_82479_), (float)(p.f_82480_ - origin.f_82480_), (float)(p.f_82481_ - origin.f_82481_)); }
    /**
     * Clamped Hermite smoothstep from a to b.
     */
    private static float smooth(float a, float b, float x) { float t = Math.max(0F, Math.min(1F, (x - a) / (b - a))); return t * t * (3F - 2F * t); }
}
