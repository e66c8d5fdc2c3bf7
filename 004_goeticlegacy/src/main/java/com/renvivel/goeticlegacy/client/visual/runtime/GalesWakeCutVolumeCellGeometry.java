/*
 * Breaks a box around a point into the convex pieces made by slicing it with a list of planes,
 * then picks a limited set of those pieces to show. build starts from one six-faced box cell and
 * works through the planes in order. Each cell that straddles a plane is split by half: clip trims
 * every face, order closes the open side with a cap face, and make recomputes the centre and
 * volume. Every cell carries a bitmask of the planes it lies on the positive side of. visible then
 * ranks the cells by volume and caps how many are kept per octant and in total.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Splits a box around the origin into convex cells along the cut planes. */
final class GalesWakeCutVolumeCellGeometry {
	/**
	 * Half-sizes of the box are 6 on x and z, 2.4 below and 4.0 above on y, so the starting cell
	 * is 12 × 6.4 × 12 with a volume of 921.6.
	 */
	private static final double EXTENT = 6.0;
	private static final double LOWER = 2.4;
	private static final double UPPER = 4.0;
	/**
	 * Tolerance for signed plane distances; a vertex within it counts as lying on the plane and
	 * cannot by itself cause a split.
	 */
	private static final double EPSILON = 1.0e-6;
	/**
	 * half drops any half smaller than this, so thin slivers from nearly tangent cuts are not
	 * kept.
	 */
	private static final double MIN_VOLUME = 0.025;
	private static final int MAX_VISIBLE = 48;

	/**
	 * cut is -1 for the original box walls; otherwise it is the index of the plane whose cap
	 * produced the face.
	 */
	record Face(int cut, List<Vec3> vertices) {
	}

	/**
	 * region has bit i set when the cell is on the positive side of plane i; center is the average
	 * of the distinct vertices, and volume is the tetrahedron sum computed in make.
	 */
	record Cell(int region, List<Face> faces, Vec3 center, double volume) {
	}

	private GalesWakeCutVolumeCellGeometry() {
	}

	/** Cuts every cell that straddles a plane in two; a cell on the positive side gets that plane's region bit. */
	static List<Cell> build(Vec3 origin, List<GalesWakeCutVolumePreview.Plane> planes) {
		List<Cell> cells = new ArrayList<>(List.of(box(origin)));
		for (int cut = 0; cut < planes.size(); cut++) {
			GalesWakeCutVolumePreview.Plane plane = planes.get(cut);
			List<Cell> next = new ArrayList<>();
			for (Cell cell : cells) {
				boolean negative = false;
				boolean positive = false;
				for (Face face : cell.faces()) {
					for (Vec3 vertex : face.vertices()) {
						// Signed distance of the vertex from the plane along its normal; a cell is
						// split only if it has vertices clearly on both sides.
						double distance = vertex.m_82546_(plane.point()).m_82526_(plane.normal());
						negative |= distance < -EPSILON;
						positive |= distance > EPSILON;
					}
				}
				// A straddling cell is replaced by its halves, and either half may be null when it
				// is under MIN_VOLUME; bits from earlier planes carry over, so region masks only
				// ever gain bits.
				if (negative && positive) {
					Cell lower = half(cell, plane, cut, false);
					Cell upper = half(cell, plane, cut, true);
					if (lower != null) {
						next.add(lower);
					}
					if (upper != null) {
						next.add(upper);
					}
				} else {
					// A cell wholly on one side keeps its faces, and gains this plane's bit if it
					// is on the positive side; a cell lying flat within EPSILON keeps its mask
					// unchanged.
					next.add(new Cell(positive ? cell.region() | 1 << cut : cell.region(),
							cell.faces(), cell.center(), cell.volume()));
				}
			}
			cells = next;
		}
		return List.copyOf(cells);
	}

	/** Keeps at most six cells per octant around the origin, preferring volumes closest to 4. */
	static List<Cell> visible(List<Cell> cells, Vec3 origin) {
		int[] perOctant = new int[8];
		List<Cell> sorted = new ArrayList<>(cells);
		// Cells are ranked by how far their volume is from 4 on a log scale, so volumes 2 and 8
		// tie at about 0.693 while a volume of 4 scores 0.
		sorted.sort(Comparator.comparingDouble(candidate ->
				Math.abs(Math.log(candidate.volume() / 4.0))));
		List<Cell> result = new ArrayList<>();
		for (Cell cell : sorted) {
			// The octant comes from the cell centre relative to the origin; each octant admits at
			// most six cells, and the whole list stops at 48.
			int octant = octant(cell.center().m_82546_(origin));
			if (perOctant[octant] >= 6) {
				continue;
			}
			result.add(cell);
			perOctant[octant]++;
			if (result.size() == MAX_VISIBLE) {
				break;
			}
		}
		return List.copyOf(result);
	}

	private static int octant(Vec3 point) {
		// One bit is set for each non-negative axis: an offset with x ≥ 0, y < 0 and z ≥ 0 gives 1
		// | 4 = 5, and zero counts as non-negative.
		return (point.f_82479_ >= 0.0 ? 1 : 0)
				| (point.f_82480_ >= 0.0 ? 2 : 0)
				| (point.f_82481_ >= 0.0 ? 4 : 0);
	}

	private static Cell box(Vec3 origin) {
		double x0 = origin.f_82479_ - EXTENT;
		double x1 = origin.f_82479_ + EXTENT;
		double y0 = origin.f_82480_ - LOWER;
		double y1 = origin.f_82480_ + UPPER;
		double z0 = origin.f_82481_ - EXTENT;
		double z1 = origin.f_82481_ + EXTENT;
		Vec3 p000 = new Vec3(x0, y0, z0);
		Vec3 p100 = new Vec3(x1, y0, z0);
		Vec3 p110 = new Vec3(x1, y1, z0);
		Vec3 p010 = new Vec3(x0, y1, z0);
		Vec3 p001 = new Vec3(x0, y0, z1);
		Vec3 p101 = new Vec3(x1, y0, z1);
		Vec3 p111 = new Vec3(x1, y1, z1);
		Vec3 p011 = new Vec3(x0, y1, z1);
		// Each face lists its corners in order around its edge, which clip and the fan
		// triangulation in make depend on.
		return make(0, List.of(
				new Face(-1, List.of(p000, p100, p110, p010)),
				new Face(-1, List.of(p001, p101, p111, p011)),
				new Face(-1, List.of(p000, p100, p101, p001)),
				new Face(-1, List.of(p010, p110, p111, p011)),
				new Face(-1, List.of(p000, p010, p011, p001)),
				new Face(-1, List.of(p100, p110, p111, p101))));
	}

	private static Cell half(Cell source, GalesWakeCutVolumePreview.Plane plane, int cut, boolean positive) {
		// The kept side is where (vertex − point) · inward ≥ −EPSILON, so flipping the normal
		// selects the negative half.
		Vec3 inward = plane.normal().m_82490_(positive ? 1.0 : -1.0);
		List<Face> faces = new ArrayList<>();
		// seam gathers every point where this half meets the plane, across all faces; those points
		// become the new cap.
		List<Vec3> seam = new ArrayList<>();
		for (Face face : source.faces()) {
			List<Vec3> polygon = clip(face.vertices(), plane.point(), inward, seam);
			if (polygon.size() >= 3) {
				faces.add(new Face(face.cut(), polygon));
			}
		}
		List<Vec3> cap = order(seam, plane);
		if (cap.size() >= 3) {
			faces.add(new Face(cut, cap));
		}
		Cell cell = make(source.region() | (positive ? 1 << cut : 0), faces);
		return cell.volume() >= MIN_VOLUME ? cell : null;
	}

	private static List<Vec3> clip(List<Vec3> polygon, Vec3 point, Vec3 inward, List<Vec3> seam) {
		List<Vec3> result = new ArrayList<>();
		for (int i = 0; i < polygon.size(); i++) {
			Vec3 a = polygon.get(i);
			Vec3 b = polygon.get((i + 1) % polygon.size());
			// da and db are signed distances of the edge endpoints; the edge is split only when
			// they lie strictly on opposite sides beyond EPSILON.
			double da = a.m_82546_(point).m_82526_(inward);
			double db = b.m_82546_(point).m_82526_(inward);
			if (da >= -EPSILON) {
				addUnique(result, a);
			}
			if ((da < -EPSILON && db > EPSILON) || (da > EPSILON && db < -EPSILON)) {
				// The factor da / (da − db) is where the distance reaches zero: with da = 1 and db
				// = −3 the crossing is 0.25 of the way from a to b.
				Vec3 crossing = a.m_165921_(b, da / (da - db));
				addUnique(result, crossing);
				addUnique(seam, crossing);
			} else if (Math.abs(da) <= EPSILON) {
				addUnique(seam, a);
			}
		}
		// A crossing can land on the first kept vertex and close the loop twice, so the repeated
		// last point is removed.
		if (result.size() > 1 && result.get(0).m_82557_(result.get(result.size() - 1)) < 1.0e-10) {
			result.remove(result.size() - 1);
		}
		return result;
	}

	private static void addUnique(List<Vec3> vertices, Vec3 point) {
		for (Vec3 prior : vertices) {
			// Points closer than 1e-5 (a squared distance under 1e-10) are treated as one point.
			if (prior.m_82557_(point) < 1.0e-10) {
				return;
			}
		}
		vertices.add(point);
	}

	private static List<Vec3> order(List<Vec3> points, GalesWakeCutVolumePreview.Plane plane) {
		if (points.size() < 3) {
			return List.of();
		}
		Vec3 center = average(points);
		Vec3 tangent = plane.tangent();
		// tangent and normal × tangent span the plane, so atan2 orders the cap points by their
		// angle around the centroid; this gives a proper loop because the cap is convex.
		Vec3 across = plane.normal().m_82537_(tangent).m_82541_();
		List<Vec3> sorted = new ArrayList<>(points);
		sorted.sort(Comparator.comparingDouble(vertex -> {
			Vec3 offset = vertex.m_82546_(center);
			return Math.atan2(offset.m_82526_(across), offset.m_82526_(tangent));
		}));
		return List.copyOf(sorted);
	}

	private static Cell make(int region, List<Face> faces) {
		List<Vec3> vertices = new ArrayList<>();
		for (Face face : faces) {
			for (Vec3 vertex : face.vertices()) {
				addUnique(vertices, vertex);
			}
		}
		if (vertices.isEmpty()) {
			// A cell with no vertices gets volume 0, which half then rejects against MIN_VOLUME.
			return new Cell(region, List.copyOf(faces), Vec3.f_82478_, 0.0);
		}
		Vec3 center = average(vertices);
		double volume = 0.0;
		for (Face face : faces) {
			List<Vec3> polygon = face.vertices();
			for (int i = 1; i + 1 < polygon.size(); i++) {
				Vec3 a = polygon.get(0).m_82546_(center);
				Vec3 b = polygon.get(i).m_82546_(center);
				Vec3 c = polygon.get(i + 1).m_82546_(center);
				// Each fan triangle together with the centroid forms a tetrahedron of volume |a ·
				// (b × c)| / 6; summing these gives the cell volume when the centroid lies inside
				// the convex cell.
				volume += Math.abs(a.m_82526_(b.m_82537_(c))) / 6.0;
			}
		}
		return new Cell(region, List.copyOf(faces), center, volume);
	}

	private static Vec3 average(List<Vec3> points) {
		Vec3 sum = Vec3.f_82478_;
		for (Vec3 point : points) {
			sum = sum.m_82549_(point);
		}
		return sum.m_82490_(1.0 / points.size());
	}
}
