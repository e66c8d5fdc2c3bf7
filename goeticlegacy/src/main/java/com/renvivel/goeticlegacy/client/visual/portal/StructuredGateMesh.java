/*
 * Loads a gate aperture outline and its triangulation from JSON, then builds a thin, two-sided
 * slab of that outline shifted vertically by an offset. `read` checks the data up front, so
 * `atOffset` can index freely. `atOffset` copies the contour to z = +0.012 (front) and z = −0.012
 * (back). It reuses the triangulation on both faces and joins the rims with side quads. The
 * "reference" lists keep the unshifted shape alongside the shifted one.
 */
package com.renvivel.goeticlegacy.client.visual.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class StructuredGateMesh {
	public record Shape(List<Vec3> contour, int[] triangles) {
	}

	private StructuredGateMesh() {
	}

	public static Shape read(Reader reader) {
		JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
		ArrayList<Vec3> points = new ArrayList<>();
		for (JsonElement item : json.getAsJsonArray("contour")) {
			JsonArray pair = item.getAsJsonArray();
			double x = pair.get(0).getAsDouble();
			double y = pair.get(1).getAsDouble();
			// Points must be finite and at or above y = 0; a contour under the ground line is
			// rejected.
			if (!Double.isFinite(x) || !Double.isFinite(y) || y < 0) {
				throw new IllegalArgumentException("Invalid grounded aperture point");
			}
			points.add(new Vec3(x, y, 0));
		}
		if (points.size() < 3 || points.size() > 128) {
			throw new IllegalArgumentException("Invalid aperture contour size");
		}
		JsonArray source = json.getAsJsonArray("triangles");
		// A simple polygon of n points triangulates into n−2 triangles; for 5 points exactly 9
		// indices are required.
		if (source.size() != (points.size() - 2) * 3) {
			throw new IllegalArgumentException("Incomplete aperture triangulation");
		}
		int[] triangles = new int[source.size()];
		for (int i = 0; i < triangles.length; i++) {
			triangles[i] = source.get(i).getAsInt();
			if (triangles[i] < 0 || triangles[i] >= points.size()) {
				throw new IllegalArgumentException("Invalid aperture triangle index");
			}
		}
		return new Shape(List.copyOf(points), triangles);
	}

	public static PortalMesh.Frame atOffset(Shape shape, double offset) {
		// If every point sits at or below y = 0 after the shift, an empty frame with zero-length
		// arrays is returned instead of geometry.
		if (shape.contour().stream().allMatch(point -> point.f_82480_ + offset <= 0)) {
			return new PortalMesh.Frame(List.of(), List.of(), List.of(), List.of(), List.of(), new int[0], new int[0], new int[0], new float[0]);
		}
		int count = shape.contour().size();
		ArrayList<Vec3> positions = new ArrayList<>(count * 2), reference = new ArrayList<>(count * 2),
			normals = new ArrayList<>(count * 2), referenceNormals = new ArrayList<>(count * 2);
		int[] front = new int[count], back = new int[count];
		float[] contour = new float[count * 2];
		// Pass 0 fills indices 0..count−1 (front); pass 1 fills count..2·count−1 (back), matching
		// the offsets used below.
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < count; i++) {
				Vec3 p = shape.contour().get(i), a = shape.contour().get((i + count - 1) % count),
					b = shape.contour().get((i + 1) % count);
				Vec3 before = p.m_82546_(a).m_82541_(), after = b.m_82546_(p).m_82541_();
				// The averaged neighbouring edge direction is rotated to its right-hand
				// perpendicular, giving the in-plane rim normal at this corner.
				Vec3 outward = new Vec3(before.f_82480_ + after.f_82480_, -before.f_82479_ - after.f_82479_, 0).m_82541_();
				double sign = side == 0 ? 1 : -1;
				positions.add(new Vec3(p.f_82479_, p.f_82480_ + offset, sign * 0.012));
				reference.add(new Vec3(p.f_82479_, p.f_82480_, sign * 0.012));
				// Adding ±1 in z tilts each normal toward its own face, so corners shade as a
				// blend of rim and face.
				normals.add(new Vec3(outward.f_82479_, outward.f_82480_, sign).m_82541_());
				referenceNormals.add(new Vec3(outward.f_82479_, outward.f_82480_, sign).m_82541_());
				if (side == 0) {
					front[i] = i;
					// The flat 2D contour holds only front-side points, with the offset already
					// applied.
					contour[i * 2] = (float) p.f_82479_;
					contour[i * 2 + 1] = (float) (p.f_82480_ + offset);
				} else {
					back[i] = count + i;
				}
			}
		}
		ArrayList<Integer> indices = new ArrayList<>();
		int[] triangles = shape.triangles();
		for (int i = 0; i < triangles.length; i += 3) {
			triangle(indices, triangles[i], triangles[i + 1], triangles[i + 2]);
			// The back face takes the same triangle with its order reversed, so it faces the
			// opposite way.
			triangle(indices, count + triangles[i + 2], count + triangles[i + 1], count + triangles[i]);
		}
		// Each edge i→j becomes a side quad of two triangles; j wraps to 0 so the last edge closes
		// the loop.
		for (int i = 0; i < count; i++) {
			int j = (i + 1) % count;
			triangle(indices, i, count + i, count + j);
			triangle(indices, i, count + j, j);
		}
		// The same normals list fills both normal slots of the frame.
		return new PortalMesh.Frame(List.copyOf(positions), List.copyOf(normals), List.copyOf(normals),
			List.copyOf(reference), List.copyOf(referenceNormals),
			indices.stream().mapToInt(Integer::intValue).toArray(), front, back, contour);
	}

	private static void triangle(List<Integer> indices, int a, int b, int c) {
		indices.add(a);
		indices.add(b);
		indices.add(c);
	}
}
