/*
 * Builds a deterministic planar pattern of at most 64 convex cells by splitting a 7.6 by 5
 * rectangle with 12 seeded lines. Each cell id is a bit mask recording which side of each line the
 * cell lies on. displacement() uses that mask to push neighboring cells apart, and boundary()
 * matches an edge to the line it lies on.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Pure, deterministic cut pattern; it never touches Minecraft, OpenGL or visual settings. */
public final class GalesWakeCutTopology {
    public record Point(double x, double y) {}
    /**
     * (nx, ny) is a unit vector, so side() gives the signed distance. Onset runs from 0.10 for cut
     * 0 to 0.573 for cut 11.
     */
    public record Cut(int id, double nx, double ny, double offset, double onset) {
        double side(Point p) { return nx * p.x + ny * p.y - offset; }
    }
    public record Cell(int id, List<Point> polygon) {
        /**
         * This is the vertex average, not the area centroid.
         */
        public Point center() {
            return new Point(polygon.stream().mapToDouble(Point::x).average().orElse(0),
                    polygon.stream().mapToDouble(Point::y).average().orElse(0));
        }
    }
    public final List<Cut> cuts;
    public final List<Cell> cells;

    public GalesWakeCutTopology(long seed) {
        Random random = new Random(seed);
        List<Cut> lines = new ArrayList<>();
        double[] angles = {0.13, 1.12, 2.20};
        double[][] offsets = {{-2.65, -0.95, .72, 2.35}, {-1.90, -0.55, .66, 1.95}, {-2.00, -0.80, .48, 1.75}};
        // Three angle families of four lines each, jittered by at most ±0.115 rad and ±0.08 in
        // offset; the same seed always yields the same lines.
        for (int i=0;i<12;i++) {
            int family = i % 3, row = i / 3;
            double angle = angles[family] + (random.nextDouble()-0.5)*0.23;
            lines.add(new Cut(i, Math.cos(angle), Math.sin(angle),
                    offsets[family][row] + (random.nextDouble()-0.5)*0.16, 0.10 + i*0.043));
        }
        this.cuts = List.copyOf(lines);
        List<Cell> parts = new ArrayList<>(List.of(new Cell(0, List.of(new Point(-3.8,-2.5), new Point(3.8,-2.5),
                new Point(3.8,2.5), new Point(-3.8,2.5)))));
        for (Cut cut : cuts) {
            List<Cell> next = new ArrayList<>();
            for (Cell cell : parts) for (int side : new int[]{-1,1}) {
                List<Point> polygon = clip(cell.polygon, cut, side);
                if (polygon.size()>=3 && area(polygon)>1e-8)
                    next.add(new Cell(cell.id | (side>0 ? 1<<cut.id : 0), List.copyOf(polygon)));
            }
            parts = next;
        }
        this.cells = List.copyOf(parts);
        if (cells.size() > 64) throw new IllegalStateException("Cut budget exceeded");
    }

    public Point displacement(Cell cell, double time) {
        double x=0, y=0;
        for (Cut cut : cuts) {
            // Smoothstep over 0.34 after a 0.045 delay; each side moves 0.025 along the normal.
            // For example, t = 0.5 gives 0.0125.
            double t = Math.max(0, Math.min(1, (time - cut.onset - 0.045) / 0.34));
            double s = ((cell.id & (1<<cut.id)) == 0 ? -1 : 1) * 0.025 * t * t * (3 - 2*t);
            x += cut.nx * s; y += cut.ny * s;
        }
        return new Point(x, y);
    }

    public Cut boundary(Point a, Point b) {
        // Returns the first line both points lie on within 1e-6, or null, as for the outer
        // rectangle edges.
        for (Cut cut : cuts) if (Math.abs(cut.side(a)) < 1e-6 && Math.abs(cut.side(b)) < 1e-6) return cut;
        return null;
    }

    /**
     * Keeps the part where sign·side ≥ 0. Points on the line stay in both halves, and each strict
     * crossing adds an intersection point that lies on the cut.
     */
    private static List<Point> clip(List<Point> polygon, Cut cut, int sign) {
        List<Point> result = new ArrayList<>();
        for (int i=0;i<polygon.size();i++) {
            Point a = polygon.get(i), b = polygon.get((i+1) % polygon.size());
            double da = cut.side(a)*sign, db = cut.side(b)*sign;
            if (da >= 0) result.add(a);
            if ((da<0 && db>0) || (da>0 && db<0)) {
                double t = da / (da - db);
                result.add(new Point(a.x + (b.x-a.x)*t, a.y + (b.y-a.y)*t));
            }
        }
        return result;
    }

    /**
     * Shoelace formula, so the result is independent of winding.
     */
    public static double area(List<Point> polygon) {
        double result=0;
        for (int i=0;i<polygon.size();i++) {
            Point a = polygon.get(i), b = polygon.get((i+1) % polygon.size());
            result += a.x*b.y - a.y*b.x;
        }
        return Math.abs(result)*0.5;
    }
}
