/*
 * Builds a time-animated ribbon mesh for variant 0 or 1. It samples a centreline along an arc
 * parameter between per-variant extents, bends it with a travelling phase and two bands read from
 * a profile table, and rotates it onto the diagonal. It then widens the line into two edges and
 * emits them as a flat triangle list; start and end expose the same extents.
 */
package com.renvivel.goeticlegacy.client.util;

public final class GaleAuraGeometry {
    /**
     * Multiplying (center ∓ offset) by 1/√2 rotates the local frame 45 degrees onto the diagonal,
     * and (SQ, SQ) is the unit edge normal.
     */
    private static final double SQ = Math.sqrt(0.5);
    /**
     * Row v holds the arc range for variant v, so v must be 0 or 1 in every method here.
     */
    private static final double[][] EXTENTS = {
            {-7.271067811865477, 7.978174593052024},
            {-6.917514421272203, 6.563961030678929}};

    private GaleAuraGeometry() {
    }

    public static float start(int v) {
        return (float) EXTENTS[v][0];
    }

    public static float end(int v) {
        return (float) EXTENTS[v][1];
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * Maps s from [-12, 12] onto table positions 0..255 and interpolates linearly between
     * neighbouring entries; each entry holds two interleaved values and side picks one. Example: s
     * = 0 gives position 127.5, weighting entries 127 and 128 equally. Out-of-range s clamps to
     * the first or last entry.
     */
    private static double sample(int v, double s, int side) {
        double position = Math.max(0, Math.min(255, (s + 12) * 255 / 24));
        int left = (int) position;
        int right = Math.min(255, left + 1);
        float[] profile = GaleAuraProfiles.TABLES[v];
        return profile[left * 2 + side] * (1 - (position - left))
                + profile[right * 2 + side] * (position - left);
    }

    /**
     * Builds the ribbon mesh for the requested frame as a triangle list. Each
     * vertex is position (x, y, depth) followed by UV (arc coordinate, side
     * sign).
     */
    public static float[] mesh(float time, int v) {
        final int SAMPLES = 256;
        double[] x = new double[SAMPLES + 1];
        double[] y = new double[SAMPLES + 1];
        double[] frontBack = new double[SAMPLES + 1];
        double[] arc = new double[SAMPLES + 1];
        double[] width = new double[SAMPLES + 1];
        double startS = EXTENTS[v][0];
        double endS = EXTENTS[v][1];
        for (int i = 0; i <= SAMPLES; i++) {
            double s = startS + (endS - startS) * i / SAMPLES;
            double bandA = sample(v, s, 0);
            double bandB = sample(v, s, 1);
            // The phase ramps from 0 to 6.2 (or 5.4) radians along the ribbon and shifts by 2π
            // every 3 time units, so times that differ by 3 give the same mesh.
            double phase = (s - startS) / (endS - startS) * (v == 0 ? 6.2 : 5.4)
                    - time * 2 * Math.PI / 3;
            double depth = Math.cos(phase);
            double lane = Math.sin(phase);
            // On the rear half, bias the lateral offset toward its square root.
            double rear = Math.max(-depth, 0);
            // Example: lane 0.25 at depth −1 becomes 0.25·0.15 + 0.5·0.85 = 0.4625; when depth ≥
            // 0, rear is 0 and lane is unchanged.
            lane = lane * (1 - rear * 0.85) + Math.signum(lane) * Math.sqrt(Math.abs(lane)) * rear * 0.85;

            double center = (bandA + bandB) * 0.5
                    + ((bandB - bandA) * 0.5 + (v == 0 ? 0.56 : 0.7)) * lane;
            double offset = s + 2.1 * Math.pow(Math.max(depth, 0), 2) * Math.sin(phase + 0.65);
            x[i] = (center - offset) * SQ;
            y[i] = (center + offset) * SQ;
            frontBack[i] = depth;
            arc[i] = s;

            // Width blends from the rear value to the front value and tapers
            // to zero near both ends of the ribbon.
            double alpha = 1 / (1 + Math.exp(-depth * 14));
            double cap = 1.65 * (1 - alpha) + (v == 0 ? 1.05 : 0.78) * alpha;
            // At depth 0, alpha is 0.5 and cap for variant 0 is 1.35, but capFade is 0, so the
            // width falls to 0.18; the full cap applies from |depth| 0.48 upward.
            double capFade = clamp(Math.abs(depth) / 0.48);
            // Each end ramps over 1.3 arc units: halfway into a ramp the factor is √0.5 ≈ 0.71,
            // and at the extents the width is exactly 0.
            width[i] = (0.18 + (cap - 0.18) * capFade)
                    * Math.sqrt(clamp((s - startS) / 1.3) * clamp((endS - s) / 1.3));
        }

        // Offset both edges along the diagonal, limiting the width so the
        // ribbon stays within 8.92 units of the center on each axis.
        float[][] vertices = new float[(SAMPLES + 1) * 2][5];
        for (int i = 0; i <= SAMPLES; i++) {
            double nx = SQ;
            double ny = SQ;
            double limit = width[i];
            limit = Math.min(limit, Math.max(0, 8.92 - Math.abs(x[i])) / Math.max(Math.abs(nx), 1.0e-5));
            limit = Math.min(limit, Math.max(0, 8.92 - Math.abs(y[i])) / Math.max(Math.abs(ny), 1.0e-5));
            for (int side = 0; side < 2; side++) {
                int sign = side * 2 - 1;
                vertices[i * 2 + side] = new float[]{
                        (float) (x[i] + nx * limit * sign),
                        (float) (y[i] + ny * limit * sign),
                        (float) frontBack[i], (float) arc[i], sign
                };
            }
        }
        float[] out = new float[SAMPLES * 6 * 5];
        int offset = 0;
        for (int i = 0; i < SAMPLES; i++) {
            // Even vertices are the −1 edge and odd ones the +1 edge, so segment i splits into
            // triangles (2i, 2i+1, 2i+2) and (2i+1, 2i+3, 2i+2): 256 × 6 × 5 floats in all.
            int[] corners = {i * 2, i * 2 + 1, i * 2 + 2, i * 2 + 1, i * 2 + 3, i * 2 + 2};
            for (int corner : corners) {
                System.arraycopy(vertices[corner], 0, out, offset, 5);
                offset += 5;
            }
        }
        return out;
    }
}
