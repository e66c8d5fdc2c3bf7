/*
 * Computes the animated colour of one material texel. A noise flow value shifts the texel's gray
 * level by an amount set by its region, and the shifted level is mapped through a ten-stop
 * gradient into a packed pixel with the given alpha.
 */
package com.renvivel.goeticlegacy.client.texture;

public final class GoldenLibraryMaterial {
    /**
     * COLORS[i] is the three-channel colour at intensity STOPS[i], so both arrays must have the
     * same length.
     */
    private static final int[] STOPS = {55, 73, 89, 112, 124, 156, 192, 208, 234, 253};
    private static final int[][] COLORS = {{86, 28, 8}, {113, 39, 10}, {157, 57, 12}, {209, 87, 14}, {235, 113, 17},
            {255, 159, 27}, {255, 199, 48}, {255, 221, 77}, {255, 240, 128}, {255, 252, 208}};

    private GoldenLibraryMaterial() {
    }

    public static int pixel(int x, int y, int gray, int region, int alpha, float seconds) {
        return pixelAt(x, y, gray, region, alpha, seconds);
    }

    public static int pixelAt(float x, float y, int gray, int region, int alpha, float seconds) {
        // Fully transparent texels return 0 without computing noise.
        if (alpha == 0) {
            return 0;
        }
        float px = x + 0.5F;
        float py = y + 0.5F;

        // u and v are offsets of the texel centre from the point (7.5, 6) in a skewed frame;
        // region 2 replaces them below with a V-shaped depth coordinate.
        float dx = px - 7.5F;
        float dy = py - 6.0F;
        float u = dx * 0.12F - dy * 0.18F;
        float v = dx * 0.1F + dy * 0.17F;
        // The region scales the amplitude: region 0 keeps 70, region 1 gives 12.6, region 2 gives
        // 52.5 and region 3 gives 59.5.
        float amplitude = 70.0F;
        if (region == 1) {
            amplitude *= 0.18F;
        } else if (region == 2) {
            amplitude *= 0.75F;
        } else if (region == 3) {
            amplitude *= 0.85F;
        }
        if (region == 2) {
            float depth = py + 0.58F * Math.abs(dx) - 11.3F;
            u = dx * 0.13F + 0.3F;
            v = depth * 0.27F + 0.6F;
        }
        seconds *= 1.15F;
        float intensity = gray + amplitude * microFlow(u, v, seconds);

        int stop = 0;
        // Finds the gradient segment that contains the intensity, capped at the last pair. For
        // example, intensity 100 lands on stop 2 (89..112) with weight 11/23, so channel 0 becomes
        // round(157*12/23 + 209*11/23) = 182. Values below 55 or above 253 clamp to the end
        // colours.
        while (stop < STOPS.length - 2 && intensity >= STOPS[stop + 1]) {
            stop++;
        }
        float weight = clamp((intensity - STOPS[stop]) / (STOPS[stop + 1] - STOPS[stop]), 0.0F, 1.0F);
        int result = alpha << 24;
        for (int channel = 0; channel < 3; channel++) {
            int color = Math.round(COLORS[stop][channel] * (1.0F - weight) + COLORS[stop + 1][channel] * weight);
            // Channel 0 goes in the low byte and alpha in the top byte.
            result |= color << channel * 8;
        }
        return result;
    }

    /**
     * Averages field at four corners 0.024 apart around a point that drifts over time. The average
     * is then shifted so that 0.5 maps to 0, scaled, and clamped to -1..1.
     */
    private static float microFlow(float u, float v, float seconds) {
        float qx = 4.2F + u * 0.7F + seconds * 0.12F;
        float qy = 1.85F + v * 0.7F - seconds * 0.055F;
        float field = field(qx - 0.024F, qy - 0.024F, seconds);
        field += field(qx + 0.024F, qy - 0.024F, seconds);
        field += field(qx - 0.024F, qy + 0.024F, seconds);
        field += field(qx + 0.024F, qy + 0.024F, seconds);
        return clamp((field * 0.25F - 0.5F) / 0.7F, -1.0F, 1.0F);
    }

    /**
     * Warps the point through 39 layers, each with a frequency 1.1 times the last and a cosine
     * offset that shrinks as the frequency grows, then sums sines of the final point.
     */
    private static float field(float qx, float qy, float seconds) {
        float frequency = 1.0F;
        for (int layer = 0; layer < 39; layer++) {
            float nx = qx
                + (0.5F / frequency * (float) Math.cos((double) (frequency * qy + seconds * 0.297F + 0.03F * frequency))
                + 1.3F);
            float ny = qy
                + (0.5F / frequency * (float) Math.cos((double) (frequency * qx + seconds * 0.414F + 0.03F * (frequency + 10.0F)))
                + 1.9F);
            qx = nx;
            qy = ny;
            frequency *= 1.1F;
        }
        float value = 0.5F * (float) Math.sin(3.0F * qx) + 0.5F + 0.5F * (float) Math.sin(3.0F * qy) + 0.5F
            + (float) Math.sin(1.3F * qx + 1.7F * qy);
        return 0.43F * value;
    }


    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
