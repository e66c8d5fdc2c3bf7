/*
 * Tracks a quality level that only ever rises: three CPU reports over 20 ms in a row, or three GPU
 * reports over 12 ms, raise it by one and reset both streaks. dimensions shrinks a replay size to
 * fit a pixel budget that halves per level up to level 2.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

/** Adapts Authored Slash replay quality using measured CPU and GPU costs. */
final class GalesWakeReplayBudget {
    private int quality;
    private int slowCpu;
    private int slowGpu;
    long lastCpuNanos;

    int quality() {
        return quality;
    }

    boolean exhausted() {
        return quality >= 3;
    }

    int[] dimensions(int width, int height, int views) {
        if (width < 16 || height < 16 || views < 1 || views > 6 * 8) {
            throw new IllegalArgumentException("Invalid replay dimensions/views");
        }
        // For example, quality 1 and 4 views give 256000 pixels; at 1920x1080 the scale is
        // sqrt(0.123), about 0.351, yielding 674x379.
        long pixels = Math.min(512_000L >> Math.min(quality, 2), 6_000_000L / views);
        double scale = Math.min(1D, Math.min(960D / width,
                Math.min(540D / height, Math.sqrt((double) pixels / ((long) width * height)))));
        return new int[] {Math.max(16, (int) (width * scale)), Math.max(16, (int) (height * scale))};
    }

    void cpu(long nanos) {
        lastCpuNanos = nanos;
        // A single fast report resets the streak.
        slowCpu = nanos > 20_000_000L ? slowCpu + 1 : 0;
        adjust();
    }

    void gpu(long nanos) {
        lastGpuNanos = nanos;
        slowGpu = nanos > 12_000_000L ? slowGpu + 1 : 0;
        adjust();
    }

    private void adjust() {
        if (slowCpu >= 3 || slowGpu >= 3) {
            quality++;
            slowGpu = slowCpu = 0;
        }
    }

    long lastGpuNanos;
}
