/*
 * Splits a rectangle into Voronoi cells around a straight cut and turns their outlines into a
 * graph whose edges carry reveal values. Coordinates run from -1 to 1 in y and from -aspect to
 * aspect in x. The create method scatters spaced random seeds, adds a band of seeds hugging the
 * cut, clips each seed's cell out of the rectangle, and merges shared corners into nodes and
 * shared sides into single edges. A shortest-path pass from nodes near the cut gives each edge
 * endpoint a value from 0 to 1, and edges are sorted by their lower value. Callers read the cells
 * and edges and map points back with x and y.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class GalesWakeCutLayout {
    final List<Cell> cells;
    final List<Edge> edges;
    private final double aspect;

    private GalesWakeCutLayout(List<Cell> cells, List<Edge> edges, double aspect) {
        this.cells = cells;
        this.edges = edges;
        this.aspect = aspect;
    }

    /**
     * Gesture points are treated as 0..1 fractions of the area; with aspect 1.5, a gesture x of
     * 0.75 maps to (0.5)*1.5 = 0.75. The same seed and inputs always give the same layout.
     */
    static GalesWakeCutLayout create(int width, int height, Point gesture0, Point gesture1, long seed) {
        double aspect = width / (double) height;
        Random rng = new Random(seed);
        List<Point> seeds = new ArrayList<>();
        // Rejection sampling stops at 40 seeds or 5000 tries, so a crowded area can end with fewer
        // than 40 seeds.
        for (int attempt = 0; seeds.size() < 40 && attempt < 5000; attempt++) {
            Point candidate = new Point((rng.nextDouble() * 2.0 - 1.0) * aspect, rng.nextDouble() * 2.0 - 1.0);
            boolean farEnough = seeds.stream().allMatch(point -> distance(candidate, point) > 0.15);
            if (farEnough) {
                seeds.add(candidate);
            }
        }

        Point start = new Point((gesture0.x() * 2.0 - 1.0) * aspect, gesture0.y() * 2.0 - 1.0);
        Point end = new Point((gesture1.x() * 2.0 - 1.0) * aspect, gesture1.y() * 2.0 - 1.0);
        double directionX = end.x() - start.x();
        double directionY = end.y() - start.y();
        double length = Math.hypot(directionX, directionY);
        // A cut shorter than 0.01 returns a layout with no cells and no edges. This also keeps the
        // division by length below, and the one in distanceToSegment, away from zero.
        if (length < 0.01) {
            return new GalesWakeCutLayout(List.of(), List.of(), aspect);
        }

        // Extra seeds along the cut, alternating sides, so small cells form along it.
        int crackSeeds = 14;
        for (int i = 0; i < crackSeeds; i++) {
            // Each seed is jittered only within its own fourteenth of the cut. For example, i = 0
            // gives t between about 0.021 and 0.051. The offset puts it 0.065 to 0.15 off the
            // line, alternating sides.
            double t = (i + 0.5 + (rng.nextDouble() - 0.5) * 0.42) / crackSeeds;
            double side = i % 2 == 0 ? -1.0 : 1.0;
            double offset = side * (0.065 + rng.nextDouble() * 0.085);
            double normalX = -directionY / length;
            double normalY = directionX / length;
            seeds.add(new Point(start.x() + directionX * t + normalX * offset, start.y() + directionY * t + normalY * offset));
        }

        List<Cell> cells = new ArrayList<>();
        Map<Long, Integer> nodeIds = new HashMap<>();
        List<Point> nodes = new ArrayList<>();
        List<int[]> edgePairs = new ArrayList<>();
        Set<Long> edgeKeys = new HashSet<>();

        for (int i = 0; i < seeds.size(); i++) {
            // Voronoi cell: clip the bounding rectangle by the bisector with every other seed.
            List<Point> polygon = new ArrayList<>(List.of(
                new Point(-aspect, -1.0),
                new Point(aspect, -1.0),
                new Point(aspect, 1.0),
                new Point(-aspect, 1.0)
            ));
            Point site = seeds.get(i);
            for (int j = 0; j < seeds.size() && polygon.size() > 2; j++) {
                if (j == i) {
                    continue;
                }
                Point other = seeds.get(j);
                double x = other.x() - site.x();
                double y = other.y() - site.y();
                // Points p with p·(other - site) <= limit are nearer site than other. For site
                // (0,0) and other (1,0) this keeps x <= 0.5.
                double limit = (other.x() * other.x() + other.y() * other.y() - site.x() * site.x() - site.y() * site.y()) * 0.5;
                polygon = clip(polygon, x, y, limit);
            }
            // A seed whose cell is clipped away is skipped, so cell indices can have gaps.
            if (polygon.size() < 3) {
                continue;
            }

            double centerX = 0.0;
            double centerY = 0.0;
            for (Point point : polygon) {
                centerX += point.x();
                centerY += point.y();
            }
            // The vertex average stands in for the area centroid.
            Point center = new Point(centerX / polygon.size(), centerY / polygon.size());
            cells.add(new Cell(
                List.copyOf(polygon),
                center,
                rng.nextDouble() * 0.12,
                (rng.nextDouble() - 0.5) * 0.36,
                (rng.nextDouble() - 0.5) * 1.5,
                i
            ));

            // Neighbouring cells share sides. After node snapping, both copies of a side map to
            // the same node pair, and the key check keeps only one edge.
            for (int j = 0; j < polygon.size(); j++) {
                int a = node(nodeIds, nodes, polygon.get(j));
                int b = node(nodeIds, nodes, polygon.get((j + 1) % polygon.size()));
                if (a == b) {
                    continue;
                }
                // Ordering the pair by min and max makes the key the same whichever cell traverses
                // the side first.
                long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
                if (edgeKeys.add(key)) {
                    edgePairs.add(new int[] {a, b});
                }
            }
        }

        // Shortest-path distance from the cut over the edge graph, starting at nodes close to it.
        double[] distances = new double[nodes.size()];
        boolean[] visited = new boolean[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            distances[i] = distanceToSegment(nodes.get(i), start, end);
            // Only nodes within 0.15 of the cut start with a finite distance, their own distance
            // to the segment. All other nodes must be reached through edges.
            if (distances[i] >= 0.15) {
                distances[i] = Double.POSITIVE_INFINITY;
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            int best = -1;
            for (int j = 0; j < nodes.size(); j++) {
                if (!visited[j] && (best < 0 || distances[j] < distances[best])) {
                    best = j;
                }
            }
            // The loop stops once no unvisited node is reachable. Those nodes keep an infinite
            // distance, which clamps to a reveal of 1.
            if (best < 0 || !Double.isFinite(distances[best])) {
                break;
            }
            visited[best] = true;
            for (int[] pair : edgePairs) {
                int neighbor = pair[0] == best ? pair[1] : pair[1] == best ? pair[0] : -1;
                if (neighbor >= 0) {
                    double candidate = distances[best] + distance(nodes.get(best), nodes.get(neighbor));
                    distances[neighbor] = Math.min(distances[neighbor], candidate);
                }
            }
        }

        List<Edge> edges = new ArrayList<>();
        for (int[] pair : edgePairs) {
            edges.add(new Edge(
                nodes.get(pair[0]),
                nodes.get(pair[1]),
                Math.min(distances[pair[0]] / 1.35, 1.0),
                Math.min(distances[pair[1]] / 1.35, 1.0)
            ));
        }
        // Edges are ordered by whichever endpoint reveals first.
        edges.sort(Comparator.comparingDouble(edge -> Math.min(edge.revealA(), edge.revealB())));
        return new GalesWakeCutLayout(cells, edges, aspect);
    }

    /**
     * Dividing by aspect maps x back to the -1..1 range used for y.
     */
    double x(Point point) {
        return point.x() / aspect;
    }

    double y(Point point) {
        return point.y();
    }

    private static int node(Map<Long, Integer> ids, List<Point> nodes, Point point) {
        // Snapping to a 1e-4 grid lets the same corner, computed separately by two cells, resolve
        // to one node id. The key packs x into the high and y into the low 32 bits.
        long x = Math.round(point.x() * 10_000.0);
        long y = Math.round(point.y() * 10_000.0);
        long key = (x << 32) ^ (y & 0xffff_ffffL);
        Integer existing = ids.get(key);
        if (existing != null) {
            return existing;
        }
        int id = nodes.size();
        ids.put(key, id);
        nodes.add(point);
        return id;
    }

    /**
     * Keeps the half-plane p·(x, y) <= limit, walking each side of the polygon. Vertices inside or
     * on the line are kept, and a new point is added where a side crosses the line.
     */
    private static List<Point> clip(List<Point> polygon, double x, double y, double limit) {
        List<Point> result = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            Point current = polygon.get(i);
            Point next = polygon.get((i + 1) % polygon.size());
            double currentDistance = current.x() * x + current.y() * y - limit;
            double nextDistance = next.x() * x + next.y() * y - limit;
            if (currentDistance <= 0.0) {
                result.add(current);
            }
            if ((currentDistance < 0.0 && nextDistance > 0.0) || (currentDistance > 0.0 && nextDistance < 0.0)) {
                double amount = currentDistance / (currentDistance - nextDistance);
                result.add(new Point(
                    current.x() + (next.x() - current.x()) * amount,
                    current.y() + (next.y() - current.y()) * amount
                ));
            }
        }
        return result;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }

    private static double distanceToSegment(Point point, Point start, Point end) {
        double x = end.x() - start.x();
        double y = end.y() - start.y();
        // The projection parameter is clamped to 0..1, so points beyond either end measure to the
        // nearest endpoint.
        double amount = Math.max(0.0, Math.min(1.0, ((point.x() - start.x()) * x + (point.y() - start.y()) * y) / (x * x + y * y)));
        return Math.hypot(point.x() - start.x() - x * amount, point.y() - start.y() - y * amount);
    }

    record Point(double x, double y) {
    }

    /**
     * The index is the seed's position in the seed list, not the cell's position in the cells
     * list.
     */
    record Cell(List<Point> polygon, Point center, double delay, double drift, double spin, int index) {
    }

    record Edge(Point a, Point b, double revealA, double revealB) {
    }
}
