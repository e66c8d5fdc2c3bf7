/*
 * Stores 65 contour samples evenly spaced along u and answers lookups by linear interpolation. The
 * constructor copies the list and checks its size and even spacing. segment gives the interval
 * index used here and for RiftShape's slopes.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.List;

/** Immutable contour of uniformly spaced samples along the rift. */
public record RiftProfile(List<Sample> samples) {
    public static final int SAMPLE_COUNT = 65;

    public RiftProfile(final List<Sample> samples) {
        this.samples = List.copyOf(samples);
        if (this.samples.size() != SAMPLE_COUNT)
            throw new IllegalArgumentException("Expected 65 contour samples");
        final double first = this.samples.get(0).u();
        // The step comes from the two end samples. For example, a half-length of 2 spans 4, which
        // gives a step of 0.0625 and an allowed error of 1e-9.
        final double step = (this.samples.get(64).u() - first) / 64.0;
        if (!(step > 0.0)) throw new IllegalArgumentException("Contour length must be positive");
        for (int i = 0; i < SAMPLE_COUNT; i++)
            if (Math.abs(this.samples.get(i).u() - (first + i * step)) > Math.max(1.0e-9, step * 1.0e-7))
                throw new IllegalArgumentException("Contour samples must be uniformly ordered");
    }

    public Sample sample(final double u) {
        if (!Double.isFinite(u)) throw new IllegalArgumentException("Nonfinite contour coordinate");
        // Coordinates outside the range return the end samples unchanged rather than
        // extrapolating.
        if (u <= samples.get(0).u()) return samples.get(0);
        if (u >= samples.get(64).u()) return samples.get(64);
        final int index = segment(u);
        final Sample a = samples.get(index), b = samples.get(index + 1);
        final double t = (u - a.u()) / (b.u() - a.u());
        return new Sample(u, mix(a.centerV(), b.centerV(), t), mix(a.halfWidth(), b.halfWidth(), t),
            mix(a.outerHalfWidth(), b.outerHalfWidth(), t), mix(a.halfDepth(), b.halfDepth(), t));
    }

    /**
     * Maps u to an interval index clamped to 0..63. For example, u=0 on -2..2 gives 32. The last
     * sample point itself falls in interval 63.
     */
    int segment(final double u) {
        final double fraction = (u - samples.get(0).u()) / (samples.get(64).u() - samples.get(0).u());
        return Math.max(0, Math.min(SAMPLE_COUNT - 2, (int) Math.floor(fraction * 64.0)));
    }

    private static double mix(final double a, final double b, final double t) { return a + (b - a) * t; }

    public record Sample(double u, double centerV, double halfWidth, double outerHalfWidth, double halfDepth) {
        /**
         * Each value must be finite, both half-widths and the depth must be non-negative, and the
         * outer half-width must be at least the inner one.
         */
        public Sample {
            if (!Double.isFinite(u) || !Double.isFinite(centerV) || !Double.isFinite(halfWidth) ||
                !Double.isFinite(outerHalfWidth) || !Double.isFinite(halfDepth) || halfWidth < 0.0 ||
                outerHalfWidth < halfWidth || halfDepth < 0.0)
                throw new IllegalArgumentException("Invalid contour sample");
        }
    }
}
