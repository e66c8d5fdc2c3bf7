/*
 * Builds the vertex list for a ribbon that trails the first-person blade. It samples the blade's
 * root and tip positions at SEGMENTS + 1 progress values in a window ending at the current
 * progress. Cumulative arc length, averaged over the root and tip paths, becomes the u coordinate.
 * Each segment is emitted as four vertices: root, tip, tip, root. Alpha combines a fade-out after
 * END, a short ramp-in after START, and a smoothstep tail toward older samples. Invalid input,
 * non-finite samples or a near-zero path length give an empty list.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GalesWakeFirstPersonRibbon {
    static final int SEGMENTS = 24;
    static final float START = 0.10F;
    static final float END = 0.70F;
    static final float MAX_HISTORY = 0.24F;
    static final float MAX_HISTORY_TICKS = 4.80F;

    record Vertex(Vector3f position, float u, float v, float alpha) {
    }

    private record Sample(Vector3f root, Vector3f tip) {
    }

    static List<Vertex> vertices(GalesWakeFirstPersonPose rig, int clip, float progress, boolean mirror) {
        // Delegates with a fixed default duration; with it, MAX_HISTORY_TICKS / duration is about
        // 0.408, so history is 0.24.
        return vertices(rig, clip, progress, mirror, 11.764706F);
    }

    static List<Vertex> vertices(
        GalesWakeFirstPersonPose rig,
        int clip,
        float progress,
        boolean mirror,
        float duration
    ) {
        if (!Float.isFinite(progress) || !Float.isFinite(duration) || duration <= 0.0F || rig == null) {
            return List.of();
        }
        // The trail covers at most MAX_HISTORY of progress, or MAX_HISTORY_TICKS for short clips.
        float history = Math.min(MAX_HISTORY, MAX_HISTORY_TICKS / duration);
        // Example with history 0.24: progress 0.5 gives the window 0.26..0.5; progress 0.8 gives
        // 0.56..0.70; once progress reaches END + history the window is empty and nothing is
        // drawn.
        float start = Math.max(START, progress - history);
        float end = Math.min(END, progress);
        if (end <= start) {
            return List.of();
        }
        Sample[] samples = new Sample[SEGMENTS + 1];
        float[] distance = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            // Index 0 is the newest sample (at end) and index SEGMENTS the oldest (at start), so i
            // / SEGMENTS later serves as the age.
            float sampleProgress = end - (end - start) * i / SEGMENTS;
            Matrix4f blade = rig.bladeModelMatrix(clip, sampleProgress, mirror);
            samples[i] = new Sample(
                blade.transformPosition(GalesWakeBladeGeometry.root()),
                blade.transformPosition(GalesWakeBladeGeometry.tip())
            );
            if (!samples[i].root.isFinite() || !samples[i].tip.isFinite()) {
                return List.of();
            }
            if (i > 0) {
                // Each step adds the mean of the root and tip step lengths, so u follows the
                // middle of the ribbon rather than one edge.
                distance[i] = distance[i - 1] + 0.5F
                    * (samples[i].root.distance(samples[i - 1].root) + samples[i].tip.distance(samples[i - 1].tip));
            }
        }
        float length = distance[SEGMENTS];
        // A blade that barely moved would make distance / length divide by almost zero, so the
        // ribbon is skipped.
        if (length < 1.0e-5F) {
            return List.of();
        }
        // Fade out once the swing passes END, and ramp in just after START.
        float fade = Math.max(0.0F, 1.0F - (progress - end) / history);
        // Example: end 0.11 with history 0.24 gives (0.11 - 0.10) / 0.025 = 0.4; from end 0.125
        // on, growth is 1.
        float growth = Math.min(1.0F, (end - START) / Math.min(0.025F, history));
        // Four vertices per segment: 96 for 24 segments.
        ArrayList<Vertex> vertices = new ArrayList<>(SEGMENTS * 4);
        for (int i = 0; i < SEGMENTS; i++) {
            add(vertices, samples[i], distance[i] / length, i / (float) SEGMENTS, fade * growth, false);
            add(vertices, samples[i], distance[i] / length, i / (float) SEGMENTS, fade * growth, true);
            add(vertices, samples[i + 1], distance[i + 1] / length, (i + 1) / (float) SEGMENTS, fade * growth, true);
            add(vertices, samples[i + 1], distance[i + 1] / length, (i + 1) / (float) SEGMENTS, fade * growth, false);
        }
        return vertices;
    }

    private static void add(List<Vertex> vertices, Sample sample, float u, float age, float envelope, boolean tip) {
        // Older samples fade out. Age up to 0.40 keeps full alpha; at age 0.70, tail is 0.5,
        // smoothstep gives 0.5, and alpha is half the envelope; at age 1 it reaches 0. v is 0 on
        // the root edge and 1 on the tip edge.
        float tail = Math.max(0.0F, Math.min(1.0F, (age - 0.40F) / 0.60F));
        float alpha = (1.0F - tail * tail * (3.0F - 2.0F * tail)) * envelope;
        vertices.add(new Vertex(tip ? sample.tip : sample.root, u, tip ? 1.0F : 0.0F, alpha));
    }
}
