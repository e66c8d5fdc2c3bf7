package com.renvivel.goeticlegacy.client.util;

/** Frame sampling, visibility masks and quad meshes for the gale gust atlas. */
public final class GaleGustFrames {
    public static final int FPS = 60;
    public static final int COUNT = 180;
    public static final int COLUMNS = 16;
    public static final int ROWS = 12;
    public static final float SIZE = 24f;

    /** Per-frame visibility bits: index 0 for the back layer, index 1 for the front layer. */
    private static final long[][] VISIBLE = {
            {0x00FF_FFFF_FFFF_FF80L, 0L, 0L},
            {0x7FFF_FFFF_FFFF_FF80L, 0L, 0L}
    };

    private GaleGustFrames() {
    }

    public static int frame(long epochMillis, int seed) {
        double offset = seed == 2 ? 0.13D : seed == 3 ? 0.26D : 0D;
        // Shifts the clock by 0.13 s for variant 2 and 0.26 s for variant 3, so the items animate
        // out of step. Example: 1000 ms with variant 0 gives frame 60, and with variant 2 gives
        // floor(0.87 * 60) = 52. floorMod keeps the result in 0..179, even for negative times.
        return Math.floorMod((long) Math.floor((epochMillis / 1000D - offset) * FPS), COUNT);
    }

    public static boolean visible(int frame, boolean front) {
        // Three longs per layer hold 192 bits, enough for frames 0..179. frame >>> 6 picks the
        // long and frame & 63 picks the bit.
        return (VISIBLE[front ? 1 : 0][frame >>> 6] & (1L << (frame & 63))) != 0;
    }

    public static float[] mesh(int frame) {
        float u = (float) (frame % COLUMNS) / COLUMNS;
        // Rows step by 1/24 because each layer fills half of the atlas height across 12 rows.
        // Example: frame 17 gives u = 1/16 and v = 1/24.
        float v = (float) ((frame / COLUMNS) / 24D);
        float uv = 1F / COLUMNS, vv = 0.5F / ROWS, r = SIZE * .5F;
        float[] vertices = new float[40];
        for (int layer = 0; layer < 2; layer++) {
            // The second layer sits in the lower half of the atlas.
            float splitV = v + layer * .5F;
            float[] quad = {-r, -r, 0, u, splitV, -r, r, 0, u, splitV + vv, r, r, 0, u + uv, splitV + vv,
                    r, -r, 0, u + uv, splitV};
            System.arraycopy(quad, 0, vertices, layer * 20, quad.length);
        }
        return vertices;
    }
}
