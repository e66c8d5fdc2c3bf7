/*
 * Builds an animated ribbon mesh for an aura, as a flat array of triangle vertices. For each of
 * 257 points along the variant's extent, it reads a lower and upper bound from that variant's
 * profile table and swings between them on a phase that moves with time. It then turns the result
 * by 45 degrees and gives each point a width. The edge points are joined into 256 quads of two
 * triangles, five floats per vertex: x, y, depth (the phase cosine), axis position s and side
 * sign.
 */
package com.renvivel.goeticlegacy.client.util;

public final class GaleAuraGeometry {
	private static final double SQ = Math.sqrt(0.5);
	private static final double[][] EXTENTS = {
		{-7.271067811865477, 7.978174593052024}, {-6.917514421272203, 6.563961030678929},
		{-10.806601717798213, 10.099494936611666}, {-7.778174593052023, 7.778174593052023},
	};

	private GaleAuraGeometry() {
	}

	public static float start(int variant) {
		return (float) EXTENTS[variant][0];
	}

	public static float end(int variant) {
		return (float) EXTENTS[variant][1];
	}

	private static double clamp(double value) {
		return Math.max(0.0, Math.min(1.0, value));
	}

	/**
	 * Maps s from [-12, 12] onto table slots 0..255 and blends the two nearest slots linearly.
	 * Each slot holds a low and high pair. For example, s = 0 gives index 127.5, so slots 127 and
	 * 128 are weighted half each.
	 */
	private static double sample(int variant, double s, int side) {
		double index = Math.max(0.0, Math.min(255.0, (s + 12.0) * 255.0 / 24.0));
		int left = (int) index;
		int right = Math.min(255, left + 1);
		float[] table = variant == 3 ? GaleBookAuraProfile.TABLE : variant == 2 ? GaleScrollAuraProfile.TABLE : GaleAuraProfiles.TABLES[variant];
		return table[left * 2 + side] * (1.0 - (index - left)) + table[right * 2 + side] * (index - left);
	}

	public static float[] mesh(float time, int variant) {
		double[] x = new double[257], y = new double[257], depth = new double[257], axis = new double[257], width = new double[257];
		double lo = EXTENTS[variant][0], hi = EXTENTS[variant][1];

		for (int i = 0; i <= 256; i++) {
			double s = lo + (hi - lo) * i / 256.0;
			double low = sample(variant, s, 0), high = sample(variant, s, 1);
			// The phase spans 5.4 or 6.2 radians along the ribbon and falls by 2π/3 per unit of
			// time, so it repeats when time advances by 3.
			double theta = (s - lo) / (hi - lo) * (variant == 1 ? 5.4 : 6.2) - time * 2.0F * Math.PI / 3.0;
			double d = Math.cos(theta), orbit = Math.sin(theta), rear = Math.max(-d, 0.0);
			// On the rear half (cos < 0), this blends the sine toward its signed square root,
			// pushing it toward ±1.
			orbit = orbit * (1.0 - rear * 0.85) + Math.signum(orbit) * Math.sqrt(Math.abs(orbit)) * rear * 0.85;
			double n = (low + high) * 0.5 + ((high - low) * 0.5 + (variant == 1 ? 0.7 : 0.56)) * orbit;
			double sweep = s + 2.1 * Math.pow(Math.max(d, 0.0), 2.0) * Math.sin(theta + 0.65);
			// Turns the (n, sweep) pair by 45 degrees, since SQ = 1/√2.
			x[i] = (n - sweep) * SQ;
			y[i] = (n + sweep) * SQ;
			depth[i] = d;
			axis[i] = s;

			// A steep logistic step chooses the back width (1.65) when d < 0 and the front width
			// when d > 0.
			double front = 1.0 / (1.0 + Math.exp(-d * 14.0));
			double w = 1.65 * (1.0 - front) + (variant == 1 ? 0.78 : 1.05) * front;
			// Width narrows toward 0.18 as |d| nears 0. The square-root factor tapers it to zero
			// within 1.3 units of either end.
			width[i] = (0.18 + (w - 0.18) * clamp(Math.abs(d) / 0.48))
				* Math.sqrt(clamp((s - lo) / 1.3) * clamp((hi - s) / 1.3));
		}

		float[][] pairs = new float[514][5];
		for (int i = 0; i <= 256; i++) {
			double nx = SQ, ny = SQ, w = width[i];
			// Caps w so that x ± SQ·w stays within ±8.92; the next line does the same for y.
			w = Math.min(w, Math.max(0.0, 8.92 - Math.abs(x[i])) / Math.max(Math.abs(nx), 1.0e-5));
			w = Math.min(w, Math.max(0.0, 8.92 - Math.abs(y[i])) / Math.max(Math.abs(ny), 1.0e-5));

			for (int side = 0; side < 2; side++) {
				int sign = side * 2 - 1;
				pairs[i * 2 + side] = new float[] {(float) (x[i] + nx * w * sign), (float) (y[i] + ny * w * sign), (float) depth[i], (float) axis[i], sign};
			}
		}

		float[] result = new float[256 * 6 * 5];
		int offset = 0;
		for (int i = 0; i < 256; i++) {
			// Two triangles per segment, sharing the edge between vertices i*2+1 and i*2+2.
			int[] indices = {i * 2, i * 2 + 1, i * 2 + 2, i * 2 + 1, i * 2 + 3, i * 2 + 2};
			for (int index : indices) {
				System.arraycopy(pairs[index], 0, result, offset, 5);
				offset += 5;
			}
		}
		return result;
	}
}
