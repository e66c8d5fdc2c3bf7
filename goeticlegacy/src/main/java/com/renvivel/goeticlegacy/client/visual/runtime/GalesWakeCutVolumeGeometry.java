/*
 * Builds flat pieces of each cut plane rather than solid cells. For each plane, build lays an 18 ×
 * 18 square in that plane and clips it to the same box around the origin. It then splits the
 * square by every other plane and keeps the best-sized pieces. Each piece records the plane it
 * lies in and a mask of the other planes it lies on the positive side of. area measures convex
 * polygons, and outerEdge tells edges on the box walls apart from interior cut lines.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Clips each cut plane to a box around the origin and tells whether an edge lies on the box boundary. */
final class GalesWakeCutVolumeGeometry {
	/**
	 * This is the same box as the cell geometry: 6 each way on x and z, 2.4 below and 4.0 above on
	 * y.
	 */
	private static final double EXTENT = 6.0;
	private static final double LOWER = 2.4;
	private static final double UPPER = 4.0;
	private static final int MAX_PER_CUT = 4;
	private static final double MIN_AREA = 0.035;

	record Face(int cut, int region, List<Vec3> vertices, double area) {
	}

	private record Region(int id, List<Vec3> vertices) {
	}

	private GalesWakeCutVolumeGeometry() {
	}

	/** Splits each clipped cut by the other planes and keeps up to four regions with area closest to 1.5. */
	static List<Face> build(Vec3 origin, List<GalesWakeCutVolumePreview.Plane> planes) {
		List<Face> faces = new ArrayList<>();
		for (int index = 0; index < planes.size(); index++) {
			GalesWakeCutVolumePreview.Plane cut = planes.get(index);
			Vec3 tangent = cut.tangent();
			Vec3 across = cut.normal().m_82537_(tangent).m_82541_();
			// The square reaches 9 units each way from the plane point along tangent and along
			// normal × tangent; clipping then trims it to the box.
			List<Vec3> square = List.of(
					cut.point().m_82549_(tangent.m_82490_(-9.0)).m_82549_(across.m_82490_(-9.0)),
					cut.point().m_82549_(tangent.m_82490_(9.0)).m_82549_(across.m_82490_(-9.0)),
					cut.point().m_82549_(tangent.m_82490_(9.0)).m_82549_(across.m_82490_(9.0)),
					cut.point().m_82549_(tangent.m_82490_(-9.0)).m_82549_(across.m_82490_(9.0)));
			// Each call keeps the part on the inner side of one box wall; after all six, what
			// remains is the plane's section inside the box, which is discarded if it is under
			// MIN_AREA.
			square = clip(square, origin.m_82520_(-EXTENT, 0.0, 0.0), new Vec3(1.0, 0.0, 0.0));
			square = clip(square, origin.m_82520_(EXTENT, 0.0, 0.0), new Vec3(-1.0, 0.0, 0.0));
			square = clip(square, origin.m_82520_(0.0, -LOWER, 0.0), new Vec3(0.0, 1.0, 0.0));
			square = clip(square, origin.m_82520_(0.0, UPPER, 0.0), new Vec3(0.0, -1.0, 0.0));
			square = clip(square, origin.m_82520_(0.0, 0.0, -EXTENT), new Vec3(0.0, 0.0, 1.0));
			square = clip(square, origin.m_82520_(0.0, 0.0, EXTENT), new Vec3(0.0, 0.0, -1.0));
			if (area(square) < MIN_AREA) {
				continue;
			}
			List<Region> regions = new ArrayList<>(List.of(new Region(0, square)));
			for (int other = 0; other < planes.size(); other++) {
				if (other == index) {
					continue;
				}
				GalesWakeCutVolumePreview.Plane divider = planes.get(other);
				List<Region> next = new ArrayList<>();
				for (Region region : regions) {
					// Each region is cut into both sides of the other plane, and any side under
					// MIN_AREA is dropped, so a region that barely touches that plane stays whole
					// on one side.
					List<Vec3> negative = clip(region.vertices, divider.point(), divider.normal().m_82490_(-1.0));
					List<Vec3> positive = clip(region.vertices, divider.point(), divider.normal());
					if (area(negative) >= MIN_AREA) {
						next.add(new Region(region.id, negative));
					}
					if (area(positive) >= MIN_AREA) {
						// A piece's own plane never sets a bit: with planes 0 to 2, a piece of cut
						// 0 that lies on the positive side of plane 2 has id 4.
						next.add(new Region(region.id | 1 << other, positive));
					}
				}
				regions = next;
			}
			int cutIndex = index;
			regions.stream()
					.map(region -> new Face(cutIndex, region.id, region.vertices, area(region.vertices)))
					.sorted(Comparator.comparingDouble(face -> Math.abs(face.area() - 1.5)))
					.limit(MAX_PER_CUT)
					.forEach(faces::add);
		}
		return List.copyOf(faces);
	}

	private static List<Vec3> clip(List<Vec3> polygon, Vec3 point, Vec3 inward) {
		if (polygon.isEmpty()) {
			return List.of();
		}
		List<Vec3> result = new ArrayList<>();
		for (int i = 0; i < polygon.size(); i++) {
			Vec3 a = polygon.get(i);
			Vec3 b = polygon.get((i + 1) % polygon.size());
			double da = a.m_82546_(point).m_82526_(inward);
			double db = b.m_82546_(point).m_82526_(inward);
			// This is the same clipping pass as in the cell geometry, but with a tolerance of 1e-7
			// and no merging of repeated points.
			if (da >= -1.0e-7) {
				result.add(a);
			}
			if ((da < -1.0e-7 && db > 1.0e-7) || (da > 1.0e-7 && db < -1.0e-7)) {
				result.add(a.m_165921_(b, da / (da - db)));
			}
		}
		return result;
	}

	static double area(List<Vec3> polygon) {
		if (polygon.size() < 3) {
			return 0.0;
		}
		double sum = 0.0;
		for (int i = 1; i + 1 < polygon.size(); i++) {
			// Each fan triangle's area is half the length of its cross product; the sum is the
			// polygon's area when it is convex.
			sum += polygon.get(i).m_82546_(polygon.get(0))
					.m_82537_(polygon.get(i + 1).m_82546_(polygon.get(0))).m_82553_() * 0.5;
		}
		return sum;
	}

	static boolean outerEdge(Vec3 a, Vec3 b, Vec3 origin) {
		Vec3 x = a.m_82546_(origin);
		Vec3 y = b.m_82546_(origin);
		// This is true only when both endpoints lie within 0.002 of the same box wall, for example
		// both with an x offset of 6.0 ± 0.001.
		return onBoundary(x.f_82479_, y.f_82479_, -EXTENT) || onBoundary(x.f_82479_, y.f_82479_, EXTENT)
				|| onBoundary(x.f_82480_, y.f_82480_, -LOWER) || onBoundary(x.f_82480_, y.f_82480_, UPPER)
				|| onBoundary(x.f_82481_, y.f_82481_, -EXTENT) || onBoundary(x.f_82481_, y.f_82481_, EXTENT);
	}

	private static boolean onBoundary(double a, double b, double boundary) {
		return Math.abs(a - boundary) < 0.002 && Math.abs(b - boundary) < 0.002;
	}
}
