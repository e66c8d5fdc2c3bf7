/*
 * Builds a rift mesh whose visible x range opens from the +x end toward -x, holds fully open, then
 * closes from the +x end, all as a function of age. at() picks the range [left, right] and
 * assembles cross-section rows: tapered collar rows at the moving edge plus the DETAIL rows inside
 * it. mesh() skins those rows into a bulging front sheet and a flatter back sheet, walls their
 * boundary loops together, averages vertex normals and records a 2D outline. strips() then reads a
 * Frame's boundaries and span() to place lip quads.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Builds the rift's swept mesh: a front and a back sheet lofted through cross
 * sections along x, joined at their boundaries, plus the lip strips along
 * part of that boundary.
 */
public final class RiftSweepMesh {

    private RiftSweepMesh() {}

    /**
     * Triangles index into positions, and normals runs parallel to positions. Front and back are
     * closed loops of vertex indices of equal length whose elements match pairwise. Contour is a
     * closed xy polygon stored as x,y pairs.
     */
    public record Frame(List<Vec3> positions, List<Vec3> normals, int[] indices, int[] front, int[] back,
            float[] contour, double left, double right) {

        public boolean visible() {
            return indices.length > 0;
        }

        /** Profile at {@code u}: {low, high, width}; zeros where no contour edge covers {@code u}. */
        public double[] span(double u) {
            // Walks every edge of the closed contour, with j wrapping to the first point. For FULL
            // at u = -3.48, the lower edge gives -0.02 and the upper edge gives 0.47, so the
            // result is {-0.02, 0.47, 0.49}.
            double low = Double.POSITIVE_INFINITY;
            double high = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < contour.length; i += 2) {
                int j = (i + 2) % contour.length;
                double ax = contour[i], ay = contour[i + 1];
                double bx = contour[j], by = contour[j + 1];
                if (u < Math.min(ax, bx) - 1.0e-7 || u > Math.max(ax, bx) + 1.0e-7) {
                    continue;
                }
                if (Math.abs(bx - ax) < 1.0e-8) {
                    low = Math.min(low, Math.min(ay, by));
                    high = Math.max(high, Math.max(ay, by));
                } else {
                    double v = ay + (by - ay) * (u - ax) / (bx - ax);
                    low = Math.min(low, v);
                    high = Math.max(high, v);
                }
            }
            // If no edge covers u, including an empty contour, high - low is -infinity, so zeros
            // are returned.
            return Double.isFinite(high - low) ? new double[] {low, high, Math.max(0.0, high - low)}
                    : new double[] {0.0, 0.0, 0.0};
        }
    }

    public record StripVertex(Vec3 point, float u, float v) {}

    /**
     * Each row is {x, lower y, upper y, bulge height}. The end rows have equal lower and upper y
     * and zero height, so the sheet pinches to a point there.
     */
    private static final double[][] SECTIONS = {
        {-3.80, 0.20, 0.20, 0.00}, {-3.48, -0.02, 0.47, 0.12}, {-3.15, -0.30, 0.43, 0.29},
        {-2.55, -0.33, 0.62, 0.43}, {-1.80, -0.49, 0.58, 0.48}, {-1.05, -0.42, 0.70, 0.50},
        {-0.35, -0.35, 0.52, 0.48}, {0.45, -0.28, 0.45, 0.45}, {1.25, -0.25, 0.27, 0.37},
        {2.05, -0.29, 0.13, 0.28}, {2.80, -0.36, -0.05, 0.17}, {3.35, -0.41, -0.23, 0.07},
        {3.80, -0.48, -0.48, 0.00}
    };
    /**
     * Positions across a section: -1 is the lower y, 0 is the 54% split and 1 is the upper y,
     * spaced more densely near the edges.
     */
    private static final double[] CROSS = {-1, -0.85, -0.50, 0.00, 0.50, 0.85, 1};
    private static final List<double[]> DETAIL = detailed();
    /**
     * Static fields initialise in textual order, so FULL must stay below SECTIONS, CROSS and
     * DETAIL. Its outline is the coarse SECTIONS, giving a 24-point contour while the mesh itself
     * uses DETAIL.
     */
    private static final Frame FULL = mesh(DETAIL, SECTIONS, -3.8, 3.8);

    /**
     * Splits each of the 12 intervals into 4, then appends the last section: 49 rows spaced 0.08
     * to 0.19 apart in x.
     */
    private static List<double[]> detailed() {
        ArrayList<double[]> result = new ArrayList<>();
        for (int i = 0; i < SECTIONS.length - 1; i++) {
            for (int k = 0; k < 4; k++) {
                result.add(lerp(SECTIONS[i], SECTIONS[i + 1], k / 4.0));
            }
        }
        result.add(SECTIONS[SECTIONS.length - 1]);
        return result;
    }

    public static Frame at(double age) {
        if (!Double.isFinite(age)) {
            throw new IllegalArgumentException("Non-finite rift age");
        }
        // Outside [0, 0.80), including negative ages, both edges stay at -3.8, so opening is 0 and
        // the frame is empty.
        double left = -3.8, right = -3.8;
        if (age >= 0.0 && age < 0.80) {
            if (age < 0.16) {
                // At age 0.08, smooth(0.5) = 0.5, so left = 0 and opening = 0.5.
                left = 3.8 - 7.6 * smooth(age / 0.16);
                right = 3.8;
            } else if (age <= 0.56) {
                left = -3.8;
                right = 3.8;
            } else {
                // At age 0.68, the parameter is 0.5, so right = 0 and only [-3.8, 0] remains.
                right = 3.8 - 7.6 * smooth((age - 0.56) / 0.24);
            }
        }
        double opening = Math.max(0.0, (right - left) / 7.6);
        if (opening <= 0.00015) {
            return new Frame(List.of(), List.of(), new int[0], new int[0], new int[0], new float[0], left, right);
        }
        if (opening >= 0.99999) {
            return FULL;
        }
        // At age 0.08 the length is 3.8, so collar = min(0.7, 2.736) * min(1, 3) = 0.7. The factor
        // fades the collar to 0 as opening nears 1, so the taper blends into FULL. lc applies only
        // while the left edge moves, rc only while the right edge moves.
        double collar = Math.min(0.7, (right - left) * 0.72) * Math.min(1.0, (1.0 - opening) * 6.0);
        double lc = age < 0.16 ? collar : 0.0;
        double rc = age > 0.56 ? collar : 0.0;
        ArrayList<double[]> rows = new ArrayList<>();
        // An amount of 0 collapses the row to its midline. skin turns the first and last rows into
        // single tip vertices anyway.
        rows.add(tapered(left, 0.0));
        if (lc > 0.0) {
            for (int k = 1; k <= 4; k++) {
                rows.add(tapered(left + lc * k / 4.0, k / 4.0));
            }
        }
        for (double[] s : DETAIL) {
            // The 1e-6 margins keep any DETAIL row from duplicating a collar or edge x. Rows stay
            // in increasing x, which skin's row-to-row stitching needs.
            if (s[0] > left + lc + 1.0e-6 && s[0] < right - rc - 1.0e-6) {
                rows.add(s);
            }
        }
        if (rc > 0.0) {
            for (int k = 4; k >= 1; k--) {
                rows.add(tapered(right - rc * k / 4.0, k / 4.0));
            }
        }
        rows.add(tapered(right, 0.0));
        // The rows double as the outline, so the contour follows the tapered edges exactly.
        return mesh(rows, rows.toArray(double[][]::new), left, right);
    }

    private static Frame mesh(List<double[]> sections, double[][] outline, double left, double right) {
        ArrayList<Vec3> positions = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        // Front vertices are appended before back vertices into one positions list. Both skins use
        // the same sections, so front[i] and back[i] sit at the same section and column.
        int[] front = skin(sections, false, positions, indices);
        int[] back = skin(sections, true, positions, indices);
        // A side wall of two triangles per boundary edge; the modulo closes the loop.
        for (int i = 0; i < front.length; i++) {
            int j = (i + 1) % front.length;
            tri(indices, front[i], back[i], back[j], false);
            tri(indices, front[i], back[j], front[j], false);
        }
        List<Vec3> vertexNormals = vertexNormals(positions, indices);
        // An outline of n rows yields n lower points plus n - 2 interior upper points, 2n - 2 in
        // all. For SECTIONS that is 24 points, or 48 floats.
        float[] contour = new float[(outline.length * 2 - 2) * 2];
        int c = 0;
        for (double[] s : outline) {
            contour[c++] = (float) s[0];
            contour[c++] = (float) s[1];
        }
        // The upper edge is walked backward and skips both ends, because end rows have equal lower
        // and upper y and are already present.
        for (int i = outline.length - 2; i > 0; i--) {
            contour[c++] = (float) outline[i][0];
            contour[c++] = (float) outline[i][2];
        }
        return new Frame(List.copyOf(positions), vertexNormals, indices.stream().mapToInt(Integer::intValue).toArray(),
                front, back, contour, left, right);
    }

    /**
     * Sums the unnormalized face normals (area weighted) at each vertex and
     * normalizes; vertices without usable faces face along +z or -z by side.
     */
    private static List<Vec3> vertexNormals(List<Vec3> positions, List<Integer> indices) {
        Vec3[] sums = new Vec3[positions.size()];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = Vec3.f_82478_;
        }
        for (int i = 0; i + 2 < indices.size(); i += 3) {
            Vec3 a = positions.get(indices.get(i));
            Vec3 b = positions.get(indices.get(i + 1));
            Vec3 c = positions.get(indices.get(i + 2));
            Vec3 n = b.m_82546_(a).m_82537_(c.m_82546_(a));
            // Skips degenerate triangles, such as fan triangles beside collapsed tips.
            if (n.m_82556_() < 1.0e-12) {
                continue;
            }
            sums[indices.get(i)] = sums[indices.get(i)].m_82549_(n);
            sums[indices.get(i + 1)] = sums[indices.get(i + 1)].m_82549_(n);
            sums[indices.get(i + 2)] = sums[indices.get(i + 2)].m_82549_(n);
        }
        ArrayList<Vec3> result = new ArrayList<>(positions.size());
        for (int i = 0; i < sums.length; i++) {
            Vec3 n = sums[i];
            result.add(n.m_82556_() < 1.0e-12 ? new Vec3(0.0, 0.0, positions.get(i).f_82481_ >= 0.0 ? 1.0 : -1.0)
                    : n.m_82541_());
        }
        return List.copyOf(result);
    }

    private static int[] skin(List<double[]> sections, boolean reverse, List<Vec3> positions, List<Integer> indices) {
        ArrayList<int[]> rows = new ArrayList<>();
        for (int j = 0; j < sections.size(); j++) {
            double[] s = sections.get(j);
            // mid sits 54% of the way from lower to upper y.
            double u = s[0], lo = s[1], hi = s[2], mid = lo + (hi - lo) * 0.54;
            if (j == 0 || j == sections.size() - 1) {
                rows.add(new int[] {vertex(positions, u, mid, reverse ? -0.012 : 0.012)});
                continue;
            }
            int[] row = new int[CROSS.length];
            for (int i = 0; i < CROSS.length; i++) {
                double t = CROSS[i];
                // For section {-1.05, -0.42, 0.70, 0.50}, mid = 0.1848, and t = -0.5 gives v =
                // 0.1848 - 0.6048 * 0.5 = -0.1176.
                double v = t < 0.0 ? mid + (mid - lo) * t : mid + (hi - mid) * t;
                // At t = 0 the height is the full bulge, at t = ±0.5 it is about 0.67 of it, and
                // at t = ±1 it is 0. Edge vertices therefore sit at ±0.012, while the back bulge
                // is scaled by 0.336.
                double h = s[3] * Math.pow(Math.max(0.0, 1.0 - t * t), 1.4);
                row[i] = vertex(positions, u, v, reverse ? -0.012 - h * 0.336 : 0.012 + h);
            }
            rows.add(row);
        }
        // Consecutive rows are stitched with a fan when one is a tip, otherwise with six split
        // quads, since CROSS has 7 entries.
        for (int j = 0; j < rows.size() - 1; j++) {
            int[] a = rows.get(j), b = rows.get(j + 1);
            for (int i = 0; i < CROSS.length - 1; i++) {
                if (a.length == 1) {
                    tri(indices, a[0], b[i], b[i + 1], reverse);
                } else if (b.length == 1) {
                    tri(indices, a[i], b[0], a[i + 1], reverse);
                } else {
                    tri(indices, a[i], b[i], b[i + 1], reverse);
                    tri(indices, a[i], b[i + 1], a[i + 1], reverse);
                }
            }
        }
        // Column 0 over all rows including both tips, then the last column back over the interior
        // rows, forming one closed loop of 2n - 2 vertices.
        int[] boundary = new int[rows.size() * 2 - 2];
        int k = 0;
        for (int[] row : rows) {
            boundary[k++] = row[0];
        }
        for (int j = rows.size() - 2; j > 0; j--) {
            boundary[k++] = rows.get(j)[CROSS.length - 1];
        }
        return boundary;
    }

    private static int vertex(List<Vec3> p, double x, double y, double z) {
        // Coordinates are rounded to float precision; the returned value is the new vertex's
        // index.
        p.add(new Vec3((float) x, (float) y, (float) z));
        return p.size() - 1;
    }

    private static void tri(List<Integer> ids, int a, int b, int c, boolean reverse) {
        ids.add(a);
        ids.add(reverse ? c : b);
        // With reverse set, b and c swap, flipping the winding so back-sheet faces point the other
        // way.
        ids.add(reverse ? b : c);
    }

    /**
     * Quads extruded outward from the front and back boundaries, with a
     * wavy width, as two quads per boundary edge.
     */
    public static List<StripVertex> strips(Frame frame) {
        ArrayList<StripVertex> result = new ArrayList<>();
        if (!frame.visible()) {
            return result;
        }
        // Side 1 takes the front loop and side -1 the back; the sign also sets the direction of
        // the z offsets.
        for (int side : new int[] {1, -1}) {
            int[] boundary = side > 0 ? frame.front : frame.back;
            for (int i = 0; i < boundary.length; i++) {
                Vec3 a = frame.positions.get(boundary[i]);
                Vec3 b = frame.positions.get(boundary[(i + 1) % boundary.length]);
                double fixed = (a.f_82479_ + b.f_82479_) * 0.5;
                // Only edges whose midpoint lies between x = -3.25 and x = -0.75.
                if (fixed > -0.75 || fixed < -3.25) {
                    continue;
                }
                Vec3 tangent = new Vec3(b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, 0.0).m_82541_();
                // out is perpendicular to the edge within the first two components. The 0.15
                // threshold keeps edges whose out points upward, which in loop order are the
                // upper-edge edges walked toward -x.
                Vec3 out = new Vec3(tangent.f_82480_, -tangent.f_82479_, 0.0);
                if (out.f_82480_ < 0.15) {
                    continue;
                }
                // Each edge is cut in two, sampling the a-to-b interpolation at 0, 0.5 and 1.
                for (int k = 0; k < 2; k++) {
                    ArrayList<StripVertex> q = new ArrayList<>();
                    for (Vec3 point : new Vec3[] {a.m_165921_(b, k / 2.0), a.m_165921_(b, (k + 1) / 2.0)}) {
                        double x = point.f_82479_;
                        double wave = Math.sin(x * 8.3 + 1.2) * Math.sin(x * 3.7 - 0.3);
                        // The base width is 0.065, and positive wave raises it to at most 0.215.
                        // It is then capped at 22% of the local sheet height and 6.5% of the open
                        // length, so lips shrink as the rift narrows.
                        double width = Math.min(0.065 + 0.15 * Math.max(0.0, wave),
                                Math.min(frame.span(x)[2] * 0.22, (frame.right - frame.left) * 0.065));
                        // The inner vertex sits 0.002 off the sheet on its side, with u = x and v
                        // = 0 inner, 1 outer.
                        q.add(new StripVertex(point.m_82520_(0.0, 0.0, side * 0.002), (float) x, 0.0F));
                        q.add(new StripVertex(point.m_82549_(out.m_82490_(width)).m_82549_(tangent.m_82490_(width * 0.7))
                                .m_82520_(0.0, 0.0, side * width * 0.28), (float) x, 1.0F));
                    }
                    // q holds inner0, outer0, inner1, outer1; the two index orders give opposite
                    // windings for the two sides.
                    for (int id : side > 0 ? new int[] {0, 1, 2, 1, 3, 2} : new int[] {0, 2, 1, 1, 2, 3}) {
                        result.add(q.get(id));
                    }
                }
            }
        }
        return result;
    }

    /** Smoothstep. */
    private static double smooth(double t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1 with no clamping; every caller passes values in [0,
        // 1].
        return t * t * (3.0 - 2.0 * t);
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        double[] r = new double[4];
        for (int j = 0; j < 4; j++) {
            r[j] = a[j] + (b[j] - a[j]) * t;
        }
        return r;
    }

    /**
     * Linear scan over DETAIL. u below the first x extrapolates from the first interval, and u
     * past the last x returns a copy of the last row, never the row itself.
     */
    private static double[] sample(double u) {
        for (int i = 1; i < DETAIL.size(); i++) {
            if (u <= DETAIL.get(i)[0]) {
                double[] a = DETAIL.get(i - 1), b = DETAIL.get(i);
                return lerp(a, b, (u - a[0]) / (b[0] - a[0]));
            }
        }
        return DETAIL.get(DETAIL.size() - 1).clone();
    }

    /**
     * An amount of 0.5 gives f = 0.5, pulling lower and upper y halfway toward the 54% midline and
     * halving the bulge.
     */
    private static double[] tapered(double u, double amount) {
        double[] s = sample(u);
        double m = s[1] + (s[2] - s[1]) * 0.54;
        double f = smooth(amount);
        return new double[] {u, m + (s[1] - m) * f, m + (s[2] - m) * f, s[3] * f};
    }
}
