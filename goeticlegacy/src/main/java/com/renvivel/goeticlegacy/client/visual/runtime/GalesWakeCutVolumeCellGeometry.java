/*
 * Builds the convex pieces that the cut planes slice out of a fixed box around an origin, and
 * picks a subset of them to display. build starts from one box cell and, plane by plane, splits
 * each cell that straddles the plane with half, which clips every face with clip and closes the
 * cut with a cap from order; a cell on one side is kept whole. Each cell carries a region mask
 * with bit i set when it lies on plane i's positive side. make derives each cell's center and
 * volume, and visible ranks cells by volume and spreads them over octants.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/** Clips a box around the origin into convex cells along the cut planes. */
final class GalesWakeCutVolumeCellGeometry {

    /**
     * The box reaches 6 either way in x and z, and 2.4 below and 4.0 above the origin in y.
     */
    private static final double EXTENT = 6.0;
    private static final double LOWER = 2.4;
    private static final double UPPER = 4.0;
    /**
     * Vertices within this distance of a plane count as lying on it, not on either side.
     */
    private static final double EPSILON = 1.0e-6;
    /**
     * Halves smaller than this are dropped, so slivers leave gaps instead of tiny cells.
     */
    private static final double MIN_VOLUME = 0.025;
    private static final int MAX_VISIBLE = 48;

    /**
     * cut is the index of the plane that made the face, or -1 for a side of the starting box.
     */
    record Face(int cut, List<Vec3> vertices) {}

    /**
     * center is the average of the unique vertices, not the volume centroid.
     */
    record Cell(int region, List<Face> faces, Vec3 center, double volume) {}

    private GalesWakeCutVolumeCellGeometry() {}

    static List<Cell> build(GalesWakeCutEvent event) {
        Objects.requireNonNull(event, "event");
        return build(event.origin(), event.previewPlanes());
    }

    static List<Cell> build(Vec3 origin,
                            List<GalesWakeCutVolumePreview.Plane> planes) {
        List<Cell> cells = new ArrayList<>(List.of(box(origin)));
        for (int cut = 0; cut < planes.size(); cut++) {
            GalesWakeCutVolumePreview.Plane plane = planes.get(cut);
            List<Cell> next = new ArrayList<>();
            for (Cell cell : cells) {
                boolean negative = false;
                boolean positive = false;
                for (Face face : cell.faces()) {
                    for (Vec3 vertex : face.vertices()) {
                        double distance = vertex.m_82546_(plane.point()).m_82526_(plane.normal());
                        negative |= distance < -EPSILON;
                        positive |= distance > EPSILON;
                    }
                }
                // No vertex lies strictly on both sides, so the cell is kept whole and gains the
                // cut's bit if any vertex is strictly positive; a cell lying wholly within EPSILON
                // of the plane gets no bit.
                if (!negative || !positive) {
                    next.add(new Cell(positive ? cell.region() | (1 << cut) : cell.region(),
                            cell.faces(), cell.center(), cell.volume()));
                    continue;
                }
                // Either half may be null when below MIN_VOLUME, so a split can yield two, one or
                // no cells.
                Cell lower = half(cell, plane, cut, false);
                Cell upper = half(cell, plane,cut, true);
                if (lower != null) next.add(lower);
                if (upper != null) next.add(upper);
            }
            cells = next;
        }
        return List.copyOf(cells);
    }

    /** Picks at most six cells per octant and 48 in total, preferring volumes near 4. */
    static List<Cell> visible(List<Cell> cells, Vec3 origin) {
        int[] perOctant = new int[8];
        List<Cell> sorted = new ArrayList<>(cells);
        sorted.sort(Comparator.comparingDouble(
                candidate -> Math.abs(Math.log(candidate.volume() / 4.0))));
        List<Cell> result = new ArrayList<>();
        for (Cell cell : sorted) {
            int octant = octant(cell.center().m_82546_(origin));
            if (perOctant[octant] >= 6) continue;
            result.add(cell);
            perOctant[octant]++;
            if (result.size() == MAX_VISIBLE) break;
        }
        return List.copyOf(result);
    }

    /**
     * Bit 0 is x, bit 1 is y and bit 2 is z, with zero counted as non-negative; e.g. (−1,2,3)
     * gives 6.
     */
    private static int octant(Vec3 point) {
        return (point.f_82479_ >= 0.0 ? 1 : 0)
                | (point.f_82480_ >= 0.0 ? 2 : 0)
                | (point.f_82481_ >= 0.0 ? 4 : 0);
    }

    private static Cell box(Vec3 origin) {
        double x0 = origin.f_82479_ - EXTENT, x1 = origin.f_82479_ + EXTENT;
        double y0 = origin.f_82480_ - LOWER, y1 = origin.f_82480_ + UPPER;
        double z0 = origin.f_82481_ - EXTENT, z1 = origin.f_82481_ + EXTENT;
        Vec3 a = new Vec3(x0, y0, z0), b = new Vec3(x1, y0, z0);
        Vec3 c = new Vec3(x1, y1, z0), d = new Vec3(x0, y1, z0);
        Vec3 e = new Vec3(x0, y0, z1), f = new Vec3(x1, y0, z1);
        Vec3 g = new Vec3(x1, y1, z1), h = new Vec3(x0, y1, z1);
        // Region 0 because no cut has been applied yet; the faces are the z0, z1, y0, y1, x0 and
        // x1 sides.
        return make(0, List.of(
                new Face(-1, List.of(a, b, c, d)), new Face(-1, List.of(e, f, g, h)),
                new Face(-1, List.of(a, b, f, e)), new Face(-1, List.of(d, c, g, h)),
                new Face(-1, List.of(a, d, h, e)), new Face(-1, List.of(b, c, g, f))));
    }

    private static Cell half(Cell source,
                             GalesWakeCutVolumePreview.Plane plane,
                             int cut,
                             boolean positive) {
        // Flipping the normal lets one clip routine keep either side, since clip keeps what lies
        // at non-negative distance along inward.
        Vec3 inward = plane.normal().m_82490_(positive ? 1.0 : -1.0);
        List<Face> faces = new ArrayList<>();
        List<Vec3> seam = new ArrayList<>();
        for (Face face : source.faces()) {
            List<Vec3> polygon = clip(face.vertices(), plane.point(), inward, seam);
            if (polygon.size() >= 3) faces.add(new Face(face.cut(), polygon));
        }
        // The seam collects the on-plane points from every face of this half; sorted by angle they
        // form the face that closes the cut.
        List<Vec3> cap = order(seam, plane);
        if (cap.size() >= 3) faces.add(new Face(cut, cap));
        // Only the positive half gains the cut's bit.
        Cell cell = make(source.region() | (positive ? 1 << cut : 0), faces);
        return cell.volume() >= MIN_VOLUME ? cell : null;
    }

    private static List<Vec3> clip(List<Vec3> polygon,
                                   Vec3 point,
                                   Vec3 inward,
                                   List<Vec3> seam) {
        List<Vec3> result = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            Vec3 a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            double da = a.m_82546_(point).m_82526_(inward);
            double db = b.m_82546_(point).m_82526_(inward);
            // Keeps a when inside or within EPSILON; an edge strictly crossing the plane adds its
            // intersection at t = da/(da−db), e.g. da 0.2 and db −0.6 give t 0.25 from a to b.
            if (da >= -EPSILON) addUnique(result, a);
            if ((da < -EPSILON && db > EPSILON) || (da > EPSILON && db < -EPSILON)) {
                Vec3 crossing = a.m_165921_(b, da / (da - db));
                addUnique(result, crossing);
                addUnique(seam, crossing);
            } else if (Math.abs(da) <= EPSILON) {
                // A vertex on the plane was already kept above and only needs to join the seam.
                addUnique(seam, a);
            }
        }
        if (result.size() > 1 && result.get(0).m_82557_(result.get(result.size() - 1)) < 1.0e-10) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    private static void addUnique(List<Vec3> vertices, Vec3 point) {
        // Points closer than 1e-5 (squared 1e-10) count as one vertex, so corners shared by
        // adjacent faces are stored once.
        for (Vec3 prior : vertices) if (prior.m_82557_(point) < 1.0e-10) return;
        vertices.add(point);
    }

    /**
     * Sorts by angle around the points' average in the plane's (tangent, normal×tangent) basis,
     * which orders a convex seam into a polygon; fewer than three points give no cap.
     */
    private static List<Vec3> order(List<Vec3> points, GalesWakeCutVolumePreview.Plane plane) {
        if (points.size() < 3) return List.of();
        Vec3 center = average(points);
        Vec3 tangent = plane.tangent();
        Vec3 across = plane.normal().m_82537_(tangent).m_82541_();
        List<Vec3> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.comparingDouble(vertex -> {
            Vec3 offset = vertex.m_82546_(center);
            return Math.atan2(offset.m_82526_(across), offset.m_82526_(tangent));
        }));
        return List.copyOf(sorted);
    }

    /**
     * Volume sums tetrahedra from the center to each face's fan triangles as |a·(b×c)|/6, which
     * holds for a convex cell whose vertex average lies inside it. A cell with no vertices gets a
     * zero center and zero volume.
     */
    private static Cell make(int region, List<Face> faces) {
        List<Vec3> vertices = new ArrayList<>();
        for (Face face : faces) for (Vec3 vertex : face.vertices()) addUnique(vertices, vertex);
        if (vertices.isEmpty()) return new Cell(region, List.copyOf(faces), Vec3.f_82478_, 0.0);
        Vec3 center = average(vertices);
        double volume = 0.0;
        for (Face face : faces) {
            List<Vec3> polygon = face.vertices();
            for (int i = 1; i + 1 < polygon.size(); i++) {
                Vec3 a = polygon.get(0).m_82546_(center), b = polygon.get(i).m_82546_(center),
                        c = polygon.get(i + 1).m_82546_(center);
                volume += Math.abs(a.m_82526_(b.m_82537_(c))) / 6.0;
            }
        }
        return new Cell(region, List.copyOf(faces), center, volume);
    }

    /**
     * Callers keep the list non-empty, since an empty one would divide by zero.
     */
    private static Vec3 average(List<Vec3> points) {
        Vec3 sum = Vec3.f_82478_;
        for (Vec3 point : points) sum = sum.m_82549_(point);
        return sum.m_82490_(1.0 / points.size());
    }
}
