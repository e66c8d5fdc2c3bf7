/*
 * Generates a meteor model as a flat list of triangle vertices, each with a position, a (u, v)
 * pair and a layer index. build() walks parameter grids over five parts: a tapered body (layer 0),
 * two spiral ribbons along its rear (layers 1 and 2) whose angle shifts with phase, a small
 * spindle core (layer 3), and five cones radiating from the core's centre (layers 5 to 9). Each
 * part has a function that maps grid coordinates in [0, 1] to a vertex, and quad() turns each grid
 * cell into two triangles. The reduced flag halves the grid resolution of every part except the
 * core.
 */
package com.renvivel.goeticlegacy.client.visual.meteor;

import java.util.ArrayList;
import java.util.List;

public final class MeteorBodyMesh {
    public record Vertex(double x, double y, double z, float u, float v, int layer) {
    }

    public record Mesh(List<Vertex> vertices) {
        /**
         * For meshes from build() the vertex count is a multiple of three, because quad() always
         * adds six vertices.
         */
        public int triangles() {
            return vertices.size() / 3;
        }
    }

    /**
     * Sixteen increasing angles in radians that body() blends between to get each column's angle
     * around the axis. They are unevenly spaced, and the span after the last one closes at 2π.
     */
    private static final double[] ANGLES = {
            0.0, 0.2, 0.78, 1.37, 1.57, 1.77, 2.35, 2.94,
            3.14, 3.34, 3.92, 4.51, 4.71, 4.91, 5.49, 6.08
    };
    /**
     * One radius per entry in ANGLES. body() blends them the same way and uses the result both as
     * the radius at the spike ring and to shift the peak's x position.
     */
    private static final double[] RADII = {
            0.13, 0.12, 0.11, 0.14, 0.15, 0.13, 0.12, 0.13,
            0.14, 0.12, 0.11, 0.13, 0.14, 0.12, 0.11, 0.12
    };
    // Each ray: direction x, y, z, length, base radius
    private static final double[][] RAYS = {
            {0.28, 0.92, 0.28, 0.48, 0.080},
            {-0.36, -0.66, 0.72, 0.40, 0.067},
            {0.46, -0.80, -0.38, 0.34, 0.063},
            {-0.55, 0.34, -0.77, 0.43, 0.073},
            {0.84, 0.18, -0.51, 0.27, 0.052}
    };

    private MeteorBodyMesh() {
    }

    /**
     * phase only moves the ribbons; every other part is the same for any phase. Full detail gives
     * 768 body, 56 ribbon, 16 core and 240 ray quads, 1080 quads or 6480 vertices; reduced gives
     * 192 + 28 + 16 + 60 = 296 quads, or 1776 vertices.
     */
    public static Mesh build(double phase, boolean reduced) {
        List<Vertex> out = new ArrayList<>();
        int axial = reduced ? 12 : 24;
        int radial = reduced ? 16 : 32;
        for (int i = 0; i < axial; i++) {
            for (int j = 0; j < radial; j++) {
                // a to b runs along the body and c to d around it. At j = radial - 1, d is 1.0,
                // which body() maps back to angle 0, so the surface closes.
                double a = (double) i / axial;
                double b = (i + 1.0) / axial;
                double c = (double) j / radial;
                double d = (j + 1.0) / radial;
                quad(out, body(a, c), body(b, c), body(b, d), body(a, d));
            }
        }
        // Both bands use the same loop and differ only in the constants ribbon() picks for each
        // band.
        for (int band = 0; band < 2; band++) {
            int steps = reduced ? 14 : 28;
            for (int i = 0; i < steps; i++) {
                double a = (double) i / steps;
                double b = (i + 1.0) / steps;
                // Edges -1 and 1 are the two long sides of the strip.
                quad(out, ribbon(a, -1.0, phase, band), ribbon(b, -1.0, phase, band),
                        ribbon(b, 1.0, phase, band), ribbon(a, 1.0, phase, band));
            }
        }
        // The core uses a fixed 2 by 8 grid in both modes.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                quad(out, core(i / 2.0, j / 8.0), core((i + 1) / 2.0, j / 8.0),
                        core((i + 1) / 2.0, (j + 1) / 8.0), core(i / 2.0, (j + 1) / 8.0));
            }
        }
        for (int rayIndex = 0; rayIndex < RAYS.length; rayIndex++) {
            double[] ray = RAYS[rayIndex];
            // Each cone is a steps-by-slices grid, 6 by 8, or 3 by 4 when reduced.
            int steps = reduced ? 3 : 6;
            int slices = reduced ? 4 : 8;
            for (int i = 0; i < steps; i++) {
                for (int j = 0; j < slices; j++) {
                    quad(out, cone(ray, rayIndex, (double) i / steps, (double) j / slices),
                            cone(ray, rayIndex, (i + 1.0) / steps, (double) j / slices),
                            cone(ray, rayIndex, (i + 1.0) / steps, (j + 1.0) / slices),
                            cone(ray, rayIndex, (double) i / steps, (j + 1.0) / slices));
                }
            }
        }
        return new Mesh(List.copyOf(out));
    }

    /**
     * t runs from a cone's base (0) to its tip (1), and around is the fraction of a turn. For
     * example, ray 0 at t = 0 sits 0.025 from the anchor (0.045, 0, 0) with radius 0.080, and at t
     * = 1 it sits 0.505 out with radius 0, a single point.
     */
    private static Vertex cone(double[] ray, int index, double t, double around) {
        double norm = Math.sqrt(ray[0] * ray[0] + ray[1] * ray[1] + ray[2] * ray[2]);
        double dx = ray[0] / norm;
        double dy = ray[1] / norm;
        double dz = ray[2] / norm;
        // Side and up vectors perpendicular to the ray direction
        double s = Math.sqrt(dx * dx + dz * dz);
        double sx = -dz / s;
        double sz = dx / s;
        // up is direction × side, so side, up and direction form an orthonormal frame for the
        // circle.
        double ux = dy * sz;
        double uy = dz * sx - dx * sz;
        double uz = -dy * sx;
        double angle = around * Math.PI * 2.0;
        // The 1.2 exponent thins the cone a little faster than linearly toward the tip; at t = 0.5
        // the radius is about 0.435 of the base.
        double radius = ray[4] * Math.pow(1.0 - t, 1.2);
        double distance = 0.025 + ray[3] * t;
        double a = Math.cos(angle) * radius;
        double b = Math.sin(angle) * radius;
        // u is t and v is the turn fraction, and layer 5 + index puts the five rays on layers 5 to
        // 9.
        return new Vertex(0.045 + dx * distance + sx * a + ux * b,
                dy * distance + uy * b,
                dz * distance + sz * a + uz * b,
                (float) t, (float) around, 5 + index);
    }

    /**
     * Maps t along the axis (0 at the rear, 1 at the front) and v around it to a surface point. v
     * = 0.5 gives sector 8 with f = 0, so theta = 3.14 and ray = 0.14. Between sectors both values
     * are blended linearly, and sector 15 blends toward 2π and RADII[0].
     */
    private static Vertex body(double t, double v) {
        double sector = v * 16.0;
        int k = (int) Math.floor(sector) % 16;
        double f = sector - Math.floor(sector);
        double theta = ANGLES[k] * (1.0 - f) + (k == 15 ? Math.PI * 2.0 : ANGLES[k + 1]) * f;
        double ray = RADII[k] * (1.0 - f) + RADII[(k + 1) % 16] * f;
        // peak is the x of the spike ring at t = 0.75. For ray = 0.14 it is -0.04 - 0.006 =
        // -0.046, so wider columns put their peak slightly further back.
        double peak = -0.04 - 0.30 * (ray - 0.12);
        // tongue swings between 0 and 1 three times around the body, which moves the rear tip
        // (tail between -2.68 and -2.53) and the rear thickness with the angle.
        double tongue = 0.5 + 0.5 * Math.cos(theta * 3.0 + 0.8);
        double tail = -2.68 + 0.15 * tongue;
        // x runs linearly from tail to peak for t below 0.75, then from peak to 0.30 over the last
        // quarter, so three quarters of the grid rows cover the long rear.
        double x = t < 0.75 ? tail + (peak - tail) * t / 0.75 : peak + (0.30 - peak) * (t - 0.75) / 0.25;
        // Both branches equal 1 at t = 0.75, so the profile is continuous; it is 0 at t = 0 and at
        // t = 1, closing the front in a point.
        double envelope = t < 0.75 ? Math.pow(t / 0.75, 0.72) : Math.pow((1.0 - t) / 0.25, 2.5);
        // spikeWeight is 1 at t = 0.75 and 0 once t is 0.14 or more away, so only rows near the
        // peak take their radius from RADII; elsewhere the radius is 0.10 times the envelope.
        double spikeWeight = Math.pow(Math.max(0.0, 1.0 - Math.abs(t - 0.75) / 0.14), 2.2);
        // The second term acts only for t below 0.25 and keeps the rear from closing to a point:
        // at t = 0 the radius is 0.035 × (0.45 + 0.55 × tongue), between 0.01575 and 0.035.
        double r = envelope * (0.10 + (ray - 0.10) * spikeWeight)
                + 0.035 * (0.45 + 0.55 * tongue) * Math.pow(Math.max(0.0, 1.0 - t / 0.25), 2.0);
        // bend shifts y by up to 0.045 depending on the column angle; it is zero at both ends and
        // largest at t = 0.5.
        double bend = 0.045 * Math.sin(t * Math.PI) * Math.sin(theta + 0.6);
        return new Vertex(x, r * Math.cos(theta) + bend, r * Math.sin(theta), (float) t, (float) v, 0);
    }

    /**
     * x runs from -2.34 at t = 0 to -0.49 at t = 1, plus the edge times the width. The angle turns
     * 2.5 (band 0) or 2.9 (band 1) radians along that length, starting at 0.60 or 3.80 plus 0.35 ×
     * phase, so a rising phase rotates both bands together.
     */
    private static Vertex ribbon(double t, double edge, double phase, int band) {
        double angle = phase * 0.35 + (band == 0 ? 0.60 : 3.80) + t * (band == 0 ? 2.50 : 2.90);
        // The width is zero at both ends, tapering the strip to points; at mid-length band 0
        // reaches 0.063 and band 1 reaches 0.042.
        double width = (band == 0 ? 0.063 : 0.042) * Math.pow(Math.sin(Math.PI * t), 0.8);
        // The distance from the axis grows from 0.085 at t = 0 to 0.215 at t = 0.625, then falls
        // to about 0.161 at t = 1.
        double radius = 0.085 + 0.13 * Math.sin(Math.PI * t * 0.8);
        // v maps edge -1 to 0 and edge 1 to 1, and the layer is 1 for band 0 and 2 for band 1.
        return new Vertex(-2.34 + 1.85 * t + edge * width,
                (radius + edge * width) * Math.cos(angle),
                (radius + edge * width) * Math.sin(angle),
                (float) t, (float) ((edge + 1.0) / 2.0), band + 1);
    }

    /**
     * Builds a spindle along x from 0.15 (t = 0) to -0.06 (t = 1), centred at x = 0.045 where the
     * rays start. Its radius 0.065 × sin(πt) is zero at both ends, so the rows at t = 0 and t = 1
     * meet in single points; the angle is offset by 0.30 radians and the layer is 3.
     */
    private static Vertex core(double t, double v) {
        double a = v * Math.PI * 2.0 + 0.30;
        double r = 0.065 * Math.sin(t * Math.PI);
        return new Vertex(0.045 + 0.105 * Math.cos(t * Math.PI), r * Math.cos(a), r * Math.sin(a),
                (float) t, (float) v, 3);
    }

    // Splits a quad into two triangles
    private static void quad(List<Vertex> o, Vertex a, Vertex b, Vertex c, Vertex d) {
        // The triangles are (a, b, c) and (a, c, d), so both keep the cell's a→b→c→d winding, and
        // callers list the corners in the same order around every cell.
        o.add(a);
        o.add(b);
        o.add(c);
        o.add(a);
        o.add(c);
        o.add(d);
    }
}
