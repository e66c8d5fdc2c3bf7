/*
 * Sweeps a tabulated rift cross-section along u and turns each moment of the effect into a
 * double-skinned triangle mesh with a closed 2D outline. While opening, the open span grows from
 * the right end toward the left; while closing, it shrinks from the right end back toward the
 * left. at(age) picks the open span [left, right] and collects rows from the subdivided table,
 * adding smoothly pinched collars at the moving end. It hands those rows to mesh, which skins a
 * front and a back surface into shared position and index lists and stitches their boundary loops
 * together. The fully open mesh is built once into FULL and reused. strips reads a finished Frame
 * and adds thin fringe quads along its upward-facing edges, sizing them from the frame's contour
 * through span.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Builds the rift's swept mesh, its outline contour and the edge strips
 * for a given age of the effect.
 */
public final class RiftSweepMesh {
    // u, lower edge v, upper edge v, seam-membrane depth.
    private static final double[][] SECTIONS = {
            {-3.80, 0.20, 0.20, 0.00},
            {-3.48, -0.02, 0.47, 0.12},
            {-3.15, -0.30, 0.43, 0.29},
            {-2.55, -0.33, 0.62, 0.43},
            {-1.80, -0.49, 0.58, 0.48},
            {-1.05, -0.42, 0.70, 0.50},
            {-0.35, -0.35, 0.52, 0.48},
            {0.45, -0.28, 0.45, 0.45},
            {1.25, -0.25, 0.27, 0.37},
            {2.05, -0.29, 0.13, 0.28},
            {2.80, -0.36, -0.05, 0.17},
            {3.35, -0.41, -0.23, 0.07},
            {3.80, -0.48, -0.48, 0.00}
    };

    // Cross-section parameters from the lower edge (-1) through the mid line (0) to the upper edge (1).
    private static final double[] CROSS = {-1.0, -0.85, -0.5, 0.0, 0.5, 0.85, 1.0};

    /**
     * Four linear steps per table interval plus the final row: 12 × 4 + 1 = 49 rows, evenly
     * filling each gap between listed u values.
     */
    private static final List<double[]> DETAIL = detailed();
    /**
     * Must stay declared after DETAIL, which it reads during static initialization; its outline is
     * the coarse 13-row table, so FULL's contour has fewer points than its skin.
     */
    private static final Frame FULL = mesh(DETAIL, SECTIONS, -3.8, 3.8);

    /**
     * positions and indices form the triangle list; front and back are the two skins' boundary
     * loops as indices into positions; contour holds interleaved (u, v) floats of the closed
     * outline; left and right bound the open span.
     */
    public record Frame(
            List<Vec3> positions,
            int[] indices,
            int[] front,
            int[] back,
            float[] contour,
            double left,
            double right
    ) {
        public boolean visible() {
            // A frame whose span is too narrow carries no indices and reads as invisible, which
            // strips checks before anything else.
            return indices.length > 0;
        }

        /** @return lowest and highest contour v at {@code u}, and the height between them. */
        public double[] span(double u) {
            double low = Double.POSITIVE_INFINITY;
            double high = Double.NEGATIVE_INFINITY;
            // Walks each contour edge, wrapping the last point back to the first, and keeps the
            // edges whose u range covers u within a small tolerance.
            for (int i = 0; i < contour.length; i += 2) {
                int j = (i + 2) % contour.length;
                double ax = contour[i], ay = contour[i + 1];
                double bx = contour[j], by = contour[j + 1];
                if (u < Math.min(ax, bx) - 1e-7 || u > Math.max(ax, bx) + 1e-7) continue;
                // A near-vertical edge has no usable slope, so both of its endpoints count.
                if (Math.abs(bx - ax) < 1e-8) {
                    low = Math.min(low, Math.min(ay, by));
                    high = Math.max(high, Math.max(ay, by));
                } else {
                    // Linear interpolation along the edge. Example on FULL at u = -1.05, a table
                    // row: lower edge -0.42, upper 0.70, giving {-0.42, 0.70, 1.12}.
                    double v = ay + (by - ay) * (u - ax) / (bx - ax);
                    low = Math.min(low, v);
                    high = Math.max(high, v);
                }
            }
            // When no edge covers u, including an empty contour, low and high stay infinite and
            // their difference is not finite, so zeros are returned.
            return Double.isFinite(high - low)
                    ? new double[]{low, high, Math.max(0.0, high - low)}
                    : new double[]{0.0, 0.0, 0.0};
        }
    }

    public record StripVertex(Vec3 point, float u, float v) {
    }

    private RiftSweepMesh() {
    }

    /**
     * Smoothstep: 0 at t = 0, 0.5 at t = 0.5, 1 at t = 1, with zero slope at both ends.
     */
    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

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

    private static double[] lerp(double[] a, double[] b, double t) {
        double[] r = new double[4];
        for (int j = 0; j < 4; j++) r[j] = a[j] + (b[j] - a[j]) * t;
        return r;
    }

    /**
     * Interpolates linearly between the two DETAIL rows around u; a u past the last row returns a
     * copy of that row.
     */
    private static double[] sample(double u) {
        for (int i = 1; i < DETAIL.size(); i++) {
            if (u <= DETAIL.get(i)[0]) {
                double[] a = DETAIL.get(i - 1);
                double[] b = DETAIL.get(i);
                return lerp(a, b, (u - a[0]) / (b[0] - a[0]));
            }
        }
        return DETAIL.get(DETAIL.size() - 1).clone();
    }

    /**
     * Pinches a sampled row toward its mid line m, the same 54% point skin uses. Amount 0
     * collapses both edges onto m with zero depth, and amount 1 leaves the row untouched. Example
     * amount 0.5: edges sit halfway to m and depth is halved.
     */
    private static double[] tapered(double u, double amount) {
        double[] s = sample(u);
        double m = s[1] + (s[2] - s[1]) * 0.54;
        double f = smooth(amount);
        return new double[]{u,
                m + (s[1] - m) * f,
                m + (s[2] - m) * f,
                s[3] * f
        };
    }

    /**
     * From age 0 to 0.16, left slides from 3.8 to -3.8 while right stays at 3.8; through 0.56 the
     * full span is open; until 0.80, right slides from 3.8 to -3.8. Any other age leaves left =
     * right = -3.8 and so an empty frame.
     */
    public static Frame at(double age) {
        if (!Double.isFinite(age)) throw new IllegalArgumentException("Non-finite rift age");
        double left = -3.8;
        double right = -3.8;
        if (age >= 0.0 && age < 0.80) {
            if (age < 0.16) {
                left = 3.8 - 7.6 * smooth(age / 0.16);
                right = 3.8;
            } else if (age <= 0.56) {
                left = -3.8;
                right = 3.8;
            } else {
                right = 3.8 - 7.6 * smooth((age - 0.56) / 0.24);
            }
        }
        // Fraction of the full 7.6 span that is open; tiny openings yield an empty frame and a
        // complete one returns the shared FULL.
        double opening = Math.max(0, (right - left) / 7.6);
        if (opening <= 0.00015) {
            return new Frame(List.of(), new int[0], new int[0], new int[0], new float[0], left, right);
        }
        if (opening >= 0.99999) return FULL;

        // Collar length is capped at 0.70 and at 72% of the open width, and fades over the last
        // sixth of the opening so it reaches 0 as the span completes. Example age 0.08: left 0,
        // right 3.8, opening 0.5, collar 0.70 × min(1, 3) = 0.70.
        double collar = Math.min(0.70, (right - left) * 0.72) * Math.min(1.0, (1.0 - opening) * 6.0);
        // Only the moving end gets a collar: the left end while opening, the right end while
        // closing.
        double lc = age < 0.16 ? collar : 0;
        double rc = age > 0.56 ? collar : 0;

        ArrayList<double[]> rows = new ArrayList<>();
        // Rows run strictly left to right: a point-like end row, four collar rows easing from
        // pinched to full, table rows clear of the collars, the mirrored collar, then the other
        // end row.
        rows.add(tapered(left, 0));
        if (lc > 0) {
            for (int k = 1; k <= 4; k++) rows.add(tapered(left + lc * k / 4.0, k / 4.0));
        }
        for (double[] s : DETAIL) {
            // The 1e-6 margins keep a table row from duplicating a collar or end row at the same
            // u.
            if (s[0] > left + lc + 1e-6 && s[0] < right - rc - 1e-6) rows.add(s);
        }
        if (rc > 0) {
            for (int k = 4; k >= 1; k--) rows.add(tapered(right - rc * k / 4.0, k / 4.0));
        }
        rows.add(tapered(right, 0));
        // The same rows serve as skin sections and outline, so here the contour follows the mesh
        // exactly.
        return mesh(rows, rows.toArray(double[][]::new), left, right);
    }

    private static Frame mesh(
            List<double[]> sections,
            double[][] outline,
            double left,
            double right
    ) {
        ArrayList<Vec3> positions = new ArrayList<>();
        ArrayList<Integer> indices = new ArrayList<>();
        // Both skins append to the same lists, so back indices follow all front ones; identical
        // section rows give boundaries of equal length that pair up index by index.
        int[] front = skin(sections, false, positions, indices);
        int[] back = skin(sections, true, positions, indices);
        // Joins each front boundary edge to the matching back edge with two triangles, wrapping
        // around, which closes the rim between the skins.
        for (int i = 0; i < front.length; i++) {
            int j = (i + 1) % front.length;
            tri(indices, front[i], back[i], back[j], false);
            tri(indices, front[i], back[j], front[j], false);
        }
        // Closed outline of n rows: n lower-edge points left to right, then n - 2 upper-edge
        // points right to left; both callers' end rows have equal lower and upper v, so they
        // appear once. For 13 rows: 24 points, 48 floats.
        float[] contour = new float[(outline.length * 2 - 2) * 2];
        int c = 0;
        for (double[] s : outline) {
            contour[c++] = (float) s[0];
            contour[c++] = (float) s[1];
        }
        for (int i = outline.length - 2; i > 0; i--) {
            contour[c++] = (float) outline[i][0];
            contour[c++] = (float) outline[i][2];
        }
        return new Frame(
                List.copyOf(positions),
                indices.stream().mapToInt(Integer::intValue).toArray(),
                front,
                back,
                contour,
                left,
                right
        );
    }

    /**
     * The first and last sections become a single tip vertex on the mid line; every other section
     * becomes a row of seven vertices across CROSS. The front skin sits at z 0.012 plus the
     * membrane bulge. The back skin sits at -0.012 minus 0.336 of that bulge, with reversed
     * winding.
     */
    private static int[] skin(
            List<double[]> sections,
            boolean reverse,
            List<Vec3> positions,
            List<Integer> indices
    ) {
        ArrayList<int[]> rows = new ArrayList<>();
        for (int j = 0; j < sections.size(); j++) {
            double[] s = sections.get(j);
            double u = s[0];
            double lo = s[1];
            double hi = s[2];
            double mid = lo + (hi - lo) * 0.54;
            if (j == 0 || j == sections.size() - 1) {
                rows.add(new int[]{vertex(positions, u, mid, reverse ? -0.012 : 0.012)});
                continue;
            }
            int[] row = new int[CROSS.length];
            for (int i = 0; i < CROSS.length; i++) {
                double t = CROSS[i];
                // Negative t moves from the mid line toward the lower edge and positive t toward
                // the upper edge, so t = -1 and 1 land exactly on lo and hi.
                double v = t < 0 ? mid + (mid - lo) * t : mid + (hi - mid) * t;
                // Bulge is the full membrane depth at t = 0 and 0 at t = ±1, so edge vertices sit
                // at z ±0.012. Example depth 0.5, t = ±0.5: 0.75^1.4 ≈ 0.67, h ≈ 0.33.
                double h = s[3] * Math.pow(Math.max(0, 1 - t * t), 1.4);
                row[i] = vertex(positions, u, v, reverse ? -0.012 - h * 0.336 : 0.012 + h);
            }
            rows.add(row);
        }
        for (int j = 0; j < rows.size() - 1; j++) {
            int[] a = rows.get(j);
            int[] b = rows.get(j + 1);
            for (int i = 0; i < CROSS.length - 1; i++) {
                // Tip rows fan their single vertex across the six gaps of the neighboring row;
                // full rows split each gap into two triangles.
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
        // Loop of column 0 (lower edge) over all rows, then column 6 (upper edge) back over the
        // interior rows; length rows × 2 - 2 matches the contour layout.
        int[] boundary = new int[rows.size() * 2 - 2];
        int k = 0;
        for (int[] row : rows) boundary[k++] = row[0];
        for (int j = rows.size() - 2; j > 0; j--) boundary[k++] = rows.get(j)[CROSS.length - 1];
        return boundary;
    }

    private static int vertex(List<Vec3> p, double x, double y, double z) {
        // Coordinates pass through float before storage, so every mesh position carries float
        // precision.
        p.add(new Vec3((float) x, (float) y, (float) z));
        return p.size() - 1;
    }

    /**
     * Reverse swaps the last two corners, flipping the winding for the back skin.
     */
    private static void tri(List<Integer> ids, int a, int b, int c, boolean reverse) {
        ids.add(a);
        ids.add(reverse ? c : b);
        ids.add(reverse ? b : c);
    }

    /**
     * Builds thin strips along the upward-facing front and back boundary edges
     * between u -3.25 and -0.75. Their width is clamped by the local opening
     * height and by the current span of the rift.
     */
    public static List<StripVertex> strips(Frame frame) {
        ArrayList<StripVertex> result = new ArrayList<>();
        if (!frame.visible()) return result;
        // Front boundary gets side 1, back boundary side -1; side signs the small z terms and
        // picks the winding.
        for (int side : new int[]{1, -1}) {
            int[] boundary = side > 0 ? frame.front : frame.back;
            for (int i = 0; i < boundary.length; i++) {
                Vec3 a = frame.positions.get(boundary[i]);
                Vec3 b = frame.positions.get(boundary[(i + 1) % boundary.length]);
                // Averaged f_82479_ of the edge's endpoints; edges whose mean falls outside
                // -3.25..-0.75 are skipped.
                double fixed = (a.f_82479_ + b.f_82479_) * 0.5;
                if (fixed > -0.75 || fixed < -3.25) continue;
                Vec3 tangent = new Vec3(b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, 0).m_82541_();
                // Swaps the tangent's two in-plane components and negates one, a quarter turn;
                // edges where its f_82480_ is below 0.15 are skipped.
                Vec3 out = new Vec3(tangent.f_82480_, -tangent.f_82479_, 0);
                if (out.f_82480_ < 0.15) continue;
                // Each boundary edge yields two quads, k = 0 and 1, from the points a.m_165921_
                // gives for fractions k/2 and (k+1)/2.
                for (int k = 0; k < 2; k++) {
                    ArrayList<StripVertex> q = new ArrayList<>();
                    for (Vec3 local : new Vec3[]{a.m_165921_(b, k / 2.0), a.m_165921_(b, (k + 1) / 2.0)}) {
                        double x = local.f_82479_;
                        double wave = Math.sin(x * 8.3 + 1.2) * Math.sin(x * 3.7 - 0.3);
                        // Wave width ranges over 0.065..0.215 but never exceeds 22% of the contour
                        // height at x or 6.5% of the open span. Example on FULL at x = -1.05: caps
                        // are 0.246 and 0.494, so the wave decides.
                        double width = Math.min(
                                0.065 + 0.150 * Math.max(0.0, wave),
                                Math.min(frame.span(x)[2] * 0.22, (frame.right - frame.left) * 0.065)
                        );
                        // Inner vertex gets texture v 0 and a side-signed 0.002 z term; the outer
                        // vertex gets v 1, offset by width along out, 0.7 width along the tangent
                        // and a side-signed 0.28 width in z.
                        q.add(new StripVertex(
                                local.m_82520_(0.0, 0, side * 0.002),
                                (float) x,
                                0.0f
                        ));
                        q.add(new StripVertex(
                                local.m_82549_(out.m_82490_(width)).m_82549_(tangent.m_82490_(width * 0.7))
                                        .m_82520_(0.0, 0, side * width * 0.28),
                                (float) x,
                                1.0f
                        ));
                    }
                    // Two triangles per quad from the inner/outer pairs 0-1 and 2-3; the back side
                    // lists them in the opposite winding.
                    for (int id : side > 0 ? new int[]{0, 1, 2, 1, 3, 2} : new int[]{0, 2, 1, 1, 2, 3}) {
                        result.add(q.get(id));
                    }
                }
            }
        }
        return result;
    }
}
