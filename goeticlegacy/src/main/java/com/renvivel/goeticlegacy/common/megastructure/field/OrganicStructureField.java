/*
 * Builds a seeded density field for one of two organic shapes around a centre: a wavy trunk with
 * radiating root branches, or a horizontal spine of vertebra ellipsoids with ribs. The constructor
 * fills the segment and node lists once from a Random seeded by the centre, extent and shape flag,
 * and sample unions them by taking the largest primitive value, positive inside and negative
 * outside. Points beyond extent + 80 horizontally, or inside a 300-block cylinder around the
 * 2048-spaced grid between Y 32 and 160, get -100.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class OrganicStructureField implements FieldNode {
    private final double cx;
    private final double cy;
    private final double cz;
    private final double extent;
    private final boolean spine;
    private final List<Segment> segments = new ArrayList<>();
    private final List<Node> nodes = new ArrayList<>();
    /**
     * Padding beyond a primitive's radius; outside this box the primitive returns -100 without
     * computing a distance.
     */
    private static final double CULL_MARGIN = 24.0;

    public OrganicStructureField(double cx, double cy, double cz, double extent, boolean spine) {
        this.cx = cx; this.cy = cy; this.cz = cz; this.extent = extent; this.spine = spine;
        // XOR with a shape-specific constant gives roots and spine different random streams even
        // for the same centre and extent.
        Random rng = new Random(seedOf(cx, cy, cz, extent) ^ (spine ? 85622417L : 7995441L));
        if (spine) buildSpine(rng); else buildRoots(rng);
    }

    private void buildRoots(Random rng) {
        // The trunk starts 0.52 * extent below the centre and climbs 1.04 * extent over six
        // segments.
        Vec previous = new Vec(cx, cy - extent * 0.52, cz);
        Vec[] trunk = new Vec[7];
        trunk[0] = previous;
        for (int i = 1; i < trunk.length; i++) {
            double q = i / (double) (trunk.length - 1);
            Vec next = new Vec(
                    cx + Math.sin(q * Math.PI * 1.4) * extent * 0.12,
                    cy - extent * 0.52 + q * extent * 1.04,
                    cz + Math.sin(q * Math.PI * 1.8 + 1.1) * extent * 0.10);
            // The radius shrinks by 42% from base to top; for i = 1, q = 1/6 gives r0 ≈ 31.6 and
            // r1 = 34 * (1 - (1/6 + 1/7) * 0.42) ≈ 29.6.
            double r0 = 34.0 * (1.0 - q * 0.42), r1 = 34.0 * (1.0 - (q + 1.0 / trunk.length) * 0.42);
            segments.add(new Segment(previous, next, r0, Math.max(17.0, r1)));
            trunk[i] = next; previous = next;
        }
        for (int b = 0; b < 7; b++) {
            // at falls in 1..5, so branches never start at the trunk's base or top point.
            int at = 1 + rng.nextInt(trunk.length - 2);
            Vec root = trunk[at];
            double angle = rng.nextDouble() * Math.PI * 2.0;
            double length = extent * (0.32 + rng.nextDouble() * 0.34);
            // The branch bends at 48% of its length, with the midpoint lifted by -40.5..+49.5 and
            // the tip then moved -38.5..+31.5 from that height.
            Vec mid = new Vec(root.x + Math.cos(angle) * length * 0.48,
                    root.y + (rng.nextDouble() - 0.45) * 90.0,
                    root.z + Math.sin(angle) * length * 0.48);
            Vec end = new Vec(root.x + Math.cos(angle) * length,
                    mid.y + (rng.nextDouble() - 0.55) * 70.0,
                    root.z + Math.sin(angle) * length);
            // Branch radius 13..22 tapers to 72% at the bend and to 3..7 at the tip.
            double rr = 13.0 + rng.nextDouble() * 9.0;
            segments.add(new Segment(root, mid, rr, rr * 0.72));
            segments.add(new Segment(mid, end, rr * 0.72, 3.0 + rng.nextDouble() * 4.0));
            if (rng.nextDouble() < 0.45) nodes.add(new Node(root, rr * 1.45, rr));
        }
    }

    private void buildSpine(Random rng) {
        double angle = rng.nextDouble() * Math.PI * 2.0;
        // (ux, uz) is the spine's horizontal heading and (vx, vz) that heading turned 90 degrees,
        // used for the sideways wave and the ribs.
        double ux = Math.cos(angle), uz = Math.sin(angle), vx = -uz, vz = ux;
        Vec previous = null;
        int count = 15;
        for (int i = 0; i < count; i++) {
            double q = i / (double) (count - 1);
            // along runs from -0.82 * extent at q = 0 to +0.82 * extent at q = 1.
            double along = (q * 2.0 - 1.0) * extent * 0.82;
            Vec center = new Vec(cx + ux * along + vx * Math.sin(q * Math.PI * 2.2) * extent * 0.10,
                    cy + Math.sin(q * Math.PI * 1.7) * 55.0,
                    cz + uz * along + vz * Math.sin(q * Math.PI * 2.2) * extent * 0.10);
            // Vertebrae grow from 22 at the ends to 35 at i = 7, where q = 0.5 and the sine is 1.
            double vertebra = 22.0 + Math.sin(q * Math.PI) * 13.0;
            nodes.add(new Node(center, vertebra * 1.18, vertebra));
            if (previous != null) segments.add(new Segment(previous, center, 10.0, 10.0));
            // Ribs skip both end vertebrae; the right rib is also left out at i = 4, 8 and 12,
            // leaving gaps on that side.
            if (i > 0 && i < count - 1) {
                double rib = extent * (0.14 + 0.07 * Math.sin(q * Math.PI));
                Vec left = new Vec(center.x + vx * rib, center.y - 22.0 - rib * 0.18, center.z + vz * rib);
                Vec right = new Vec(center.x - vx * rib, center.y - 22.0 - rib * 0.18, center.z - vz * rib);
                segments.add(new Segment(center, left, 8.0, 3.0));
                if (i % 4 != 0) segments.add(new Segment(center, right, 8.0, 3.0));
            }
            previous = center;
        }
    }

    @Override
    public double sample(double x, double y, double z) {
        if (Math.hypot(x - cx, z - cz) > extent + 80.0) return -100.0;
        double best = -100.0;
        for (Segment s : segments) best = Math.max(best, s.field(x, y, z));
        for (Node n : nodes) best = Math.max(best, n.field(x, y, z));
        double spacing = 2048.0;
        // Horizontal distance to the nearest multiple of 2048 on both axes; x = 2100, z = -30
        // gives hypot(52, -30) ≈ 60.
        double pd = Math.hypot(x - Math.rint(x / spacing) * spacing, z - Math.rint(z / spacing) * spacing);
        if (y >= 32.0 && y <= 160.0 && pd <= 300.0) return -100.0;
        return best;
    }

    @Override
    public double maxGradient() { return 1.5; }

    private record Vec(double x, double y, double z) {}
    /**
     * Tapered capsule whose radius runs from ra at a to rb at b; field is that radius minus the
     * distance to the closest point on ab.
     */
    private record Segment(Vec a, Vec b, double ra, double rb) {
        double field(double x, double y, double z) {
            double pad = Math.max(ra, rb) + CULL_MARGIN;
            if (x < Math.min(a.x, b.x) - pad || x > Math.max(a.x, b.x) + pad
                    || y < Math.min(a.y, b.y) - pad || y > Math.max(a.y, b.y) + pad
                    || z < Math.min(a.z, b.z) - pad || z > Math.max(a.z, b.z) + pad)
                return -100.0;
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
            double l = dx * dx + dy * dy + dz * dz;
            // t projects the point onto ab as a fraction of its length; a near-zero length falls
            // back to point a.
            double t = l < 1.0e-8 ? 0.0 : ((x - a.x) * dx + (y - a.y) * dy + (z - a.z) * dz) / l;
            t = Math.max(0.0, Math.min(1.0, t));
            double r = ra + (rb - ra) * t;
            // For a = (0,0,0), b = (10,0,0), ra = 4, rb = 2 and the point (5,3,0): t = 0.5, r = 3,
            // distance 3, result 0 on the surface.
            return r - Math.sqrt(sq(x - a.x - dx * t) + sq(y - a.y - dy * t) + sq(z - a.z - dz * t));
        }
    }
    /**
     * Axis-aligned ellipsoid with the horizontal radius on x and z and the vertical radius on y.
     */
    private record Node(Vec c, double horizontal, double vertical) {
        double field(double x, double y, double z) {
            if (Math.abs(x - c.x) > horizontal + CULL_MARGIN || Math.abs(y - c.y) > vertical + CULL_MARGIN
                    || Math.abs(z - c.z) > horizontal + CULL_MARGIN) return -100.0;
            double dx = (x - c.x) / horizontal, dy = (y - c.y) / vertical, dz = (z - c.z) / horizontal;
            // Scaling by the smaller radius gives roughly block units: that radius at the centre,
            // 0 on the shell, negative outside.
            return Math.min(horizontal, vertical) * (1.0 - Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
    }
    private static double sq(double v) { return v * v; }
    /**
     * A weighted sum of the inputs is bit-mixed by xor-shift and multiply so nearby centres get
     * unrelated seeds.
     */
    private static long seedOf(double x, double y, double z, double s) {
        long h = Double.doubleToLongBits(x * 1.3 + y * 7.7 + z * 3.1 + s * 5.9);
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; return h ^ (h >>> 33);
    }
}
