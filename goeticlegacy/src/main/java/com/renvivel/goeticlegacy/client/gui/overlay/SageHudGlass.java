/*
 * Cuts a 220 by 31 bar into fixed shards and animates them breaking away. createPanes runs once at
 * class load and splits the bar along a jagged middle line into upper and lower pieces. Each Pane
 * keeps its vertices, their mean as its center, and its list position as its index. Callers turn
 * an age into flight, then move every original vertex with transform.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

public final class SageHudGlass {
    private static final int[] MID_X = {0, 19, 43, 66, 88, 110, 131, 155, 178, 200, 220};
    private static final int[] MID_Y = {16, 12, 18, 11, 14, 16, 11, 19, 12, 17, 16};
    private static final int[] TOP_X = {0, 10, 37, 61, 93, 109, 140, 162, 179, 211, 220};
    private static final int[] BOTTOM_X = {0, 27, 46, 71, 80, 110, 120, 148, 186, 195, 220};
    public static final List<Pane> PANES = createPanes();

    private SageHudGlass() {
    }

    private static List<Pane> createPanes() {
        List<Pane> panes = new ArrayList<>();
        // Columns 1, 4 and 7 split their upper quad and columns 2, 5 and 8 split their lower one,
        // so the ten columns give 26 panes indexed 0 to 25.
        for (int i = 0; i < MID_X.length - 1; i++) {
            add(panes, List.of(
                new Point(TOP_X[i], 0),
                new Point(TOP_X[i + 1], 0),
                new Point(MID_X[i + 1], MID_Y[i + 1]),
                new Point(MID_X[i], MID_Y[i])
            ), i % 3 == 1);
            add(panes, List.of(
                new Point(MID_X[i], MID_Y[i]),
                new Point(MID_X[i + 1], MID_Y[i + 1]),
                new Point(BOTTOM_X[i + 1], 31),
                new Point(BOTTOM_X[i], 31)
            ), i % 3 == 2);
        }
        return List.copyOf(panes);
    }

    private static void add(List<Pane> panes, List<Point> points, boolean split) {
        if (split) {
            add(panes, List.of(points.get(0), points.get(1), points.get(2)), false);
            add(panes, List.of(points.get(0), points.get(2), points.get(3)), false);
            return;
        }

        float cx = 0;
        float cy = 0;
        for (Point point : points) {
            cx += point.x();
            cy += point.y();
        }

        panes.add(new Pane(points, cx / points.size(), cy / points.size(), panes.size()));
    }

    public static float flight(float age) {
        // Stays at zero until age 0.05, then rises linearly to 1 at age 1; for example, age 0.525
        // gives 0.5.
        return Math.max(0, Math.min(1, (age - .05f) / .95f));
    }

    public static Point transform(Pane pane, Point point, float flight, float fallDistance) {
        float direction = (pane.centerX() - 110f) / 110f;
        // Spin in radians grows with index mod 5 and flips sign for odd indices, so index 3
        // reaches -1.04 at full flight. Panes drift outward by up to 65 units and rise by 8 to 17
        // units, then fall by fallDistance times flight squared.
        float spin = flight * (.5f + (pane.index() % 5) * .18f) * (pane.index() % 2 == 0 ? 1 : -1);
        float cos = (float) Math.cos(spin);
        float sin = (float) Math.sin(spin);
        float dx = point.x() - pane.centerX();
        float dy = point.y() - pane.centerY();
        return new Point(
            pane.centerX() + dx * cos - dy * sin + direction * 65 * flight,
            pane.centerY() + dx * sin + dy * cos
                - (8 + pane.index() % 4 * 3) * flight
                + fallDistance * flight * flight
        );
    }

    public record Point(float x, float y) {}

    public record Pane(List<Point> points, float centerX, float centerY, int index) {
        public Pane {
            points = List.copyOf(points);
        }
    }
}
