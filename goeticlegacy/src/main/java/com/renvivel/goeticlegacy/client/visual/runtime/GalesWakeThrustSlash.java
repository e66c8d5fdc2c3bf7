/*
 * Builds three layered ribbon draws for the thrust, each made of three strands wound as helices
 * around the blade's root-to-tip axis. The ribbon only exists while progress is strictly between
 * 0.23 and 0.56; invalid or degenerate input gives an empty list. The rig overload turns the
 * blade's root and tip into pose space and delegates to the vector overload. The vector overload
 * builds an orthonormal frame, fades the ribbon in and out with smoothstep, and emits quads as
 * four vertices each.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Builds the spiralling ribbon strands drawn along the blade during Gale's Wake's thrust. */
final class GalesWakeThrustSlash {
	/**
	 * Per layer this gives 3 strands × 32 × 3 cells × 4 corners = 1152 vertices.
	 */
	static final int SEGMENTS = 32;
	static final int STRANDS = 3;
	static final int CROSS_SEGMENTS = 3;

	/** Samples the blade at stage 2 with progress held at 0.34 so the ribbon follows the settled thrust pose. */
	static List<GalesWakeAuthoredSlash.Draw> build(GalesWakeFirstPersonPose rig, float progress, boolean mirror) {
		if (rig == null || !Float.isFinite(progress) || progress <= 0.23F || progress >= 0.56F)
			return List.of();
		// Progress below 0.34 passes through and anything above is capped, so 0.3 stays 0.3 while
		// 0.5 samples at 0.34.
		Matrix4f matrix = rig.bladeModelMatrix(2, Math.min(progress, 0.34F), mirror);
		Vector3f root = matrix.transformPosition(GalesWakeBladeGeometry.root());
		Vector3f tip = matrix.transformPosition(GalesWakeBladeGeometry.tip());
		return build(root, tip, progress, 1.0F, mirror);
	}

	/**
	 * Builds the ribbon in the caller's coordinates; the scale multiplies the
	 * ribbon widths and lengths.
	 */
	static List<GalesWakeAuthoredSlash.Draw> build(Vector3f root, Vector3f tip, float progress,
			float scale, boolean mirror) {
		if (!Float.isFinite(scale) || scale <= 0.0F || !root.isFinite() || !tip.isFinite()
				|| root.distanceSquared(tip) < 1.0E-8F || !Float.isFinite(progress)
				|| progress <= 0.23F || progress >= 0.56F) {
			return List.of();
		}
		Vector3f axis = new Vector3f(tip).sub(root).normalize();
		// side = axis × world up; when the axis is nearly vertical (length squared under 1e-5),
		// world x stands in, and up completes the frame.
		Vector3f side = new Vector3f(axis).cross(0.0F, 1.0F, 0.0F);
		if (side.lengthSquared() < 1.0E-5F) side.set(1.0F, 0.0F, 0.0F);
		else side.normalize();
		Vector3f up = new Vector3f(axis).cross(side).normalize();
		// birth rises from 0 to 1 over 0.23–0.28, and retire falls from 1 to 0 over 0.36–0.56. At
		// progress 0.46, retire = 0.5 and layer 1 alpha = 1 × 0.5 × 0.65 = 0.325.
		float birth = smooth(0.23F, 0.28F, progress);
		float retire = 1.0F - smooth(0.36F, 0.56F, progress);
		ArrayList<GalesWakeAuthoredSlash.Draw> draws = new ArrayList<>();
		for (int layer : new int[] { 1, 3, 4 }) {
			GalesWakeAuthoredSlash.Style style = GalesWakeAuthoredSlash.STYLES.get(layer);
			float width = (layer == 1 ? 2.1F : layer == 3 ? 0.9F : 1.7F) * scale;
			// Strands start 0.65 blade lengths behind the tip and run length units along the axis.
			float rear = tip.distance(root) * 0.65F;
			float length = (layer == 1 ? 4.1F : layer == 3 ? 3.6F : 4.4F)
				* (0.4F + 0.6F * birth) * scale;
			float alpha = birth * retire * (layer == 1 ? 0.65F : layer == 3 ? 0.85F : 0.8F);
			ArrayList<GalesWakeFirstPersonRibbon.Vertex> vertices = new ArrayList<>();
			float angularWidth = layer == 1 ? 1.85F : layer == 3 ? 0.65F : 1.15F;
			for (int strand = 0; strand < STRANDS; strand++) for (int i = 0; i < SEGMENTS; i++)
				for (int j = 0; j < CROSS_SEGMENTS; j++) for (int corner : new int[] { 0, 1, 3, 2 }) {
					float u = (i + corner / 2) / (float) SEGMENTS;
					float v = (j + (corner & 1)) / (float) CROSS_SEGMENTS;
					// Taper is zero at both ends and fades linearly toward 0.45 at the far end; at
					// u = 0.5 it is 1 × 0.725.
					float taper = (float) Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.7)
						* (1.0F - 0.55F * u);
					// Strands sit 120° apart, twist 4.7 radians along the length, spread across
					// angularWidth, turn with progress and offset per layer; mirror flips the
					// winding.
					float angle = (float) (strand * Math.PI * 2.0 / STRANDS) + u * 4.7F
						+ (v - 0.5F) * angularWidth + (progress - 0.28F) * 2.4F + layer * 0.19F;
					if (mirror) angle = -angle;
					Vector3f point = new Vector3f(tip).fma(-rear + length * u, axis)
						.fma((float) Math.cos(angle) * width * taper, side)
						.fma((float) Math.sin(angle) * width * taper, up);
					vertices.add(new GalesWakeFirstPersonRibbon.Vertex(point, u, v, alpha * 0.65F));
				}
			draws.add(new GalesWakeAuthoredSlash.Draw(style, vertices));
		}
		return draws;
	}

	/**
	 * Clamped smoothstep: 0 at or below a, 1 at or above b.
	 */
	private static float smooth(float a, float b, float x) {
		float t = Math.max(0.0F, Math.min(1.0F, (x - a) / (b - a)));
		return t * t * (3.0F - 2.0F * t);
	}
}
