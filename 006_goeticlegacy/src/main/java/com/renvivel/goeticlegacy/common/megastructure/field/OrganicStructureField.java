/*
 * Builds a list of tapered capsules (Segment) and ellipsoid blobs (Node) once, in the constructor,
 * from a seed based on centre, extent and mode, and samples the union of them as the largest part
 * value. Root mode lays a winding six-segment trunk through the centre and seven two-piece roots
 * off inner trunk points. Spine mode lays fifteen vertebra nodes along a random horizontal
 * heading, joined by thin bones, with ribs on the inner vertebrae. sample checks every part, so
 * its cost grows with the part count.
 */
package com.renvivel.goeticlegacy.common.megastructure.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Branching structures: either a curved trunk with side roots, or a spine of
 * vertebrae joined by bone segments with ribs.
 */
public final class OrganicStructureField implements FieldNode {
    private final double cx, cy, cz, extent; private final boolean spine;
    private final List<Segment> segments = new ArrayList<>(); private final List<Node> nodes = new ArrayList<>();

    public OrganicStructureField(double cx, double cy, double cz, double extent, boolean spine) {
        this.cx = cx; this.cy = cy; this.cz = cz; this.extent = extent; this.spine = spine;
        // Each mode XORs in its own constant, so the two modes at the same spot draw different
        // random sequences.
        Random rng = new Random(seedOf(cx, cy, cz, extent) ^ (spine ? 85622417L : 7995441L));
        if (spine) buildSpine(rng); else buildRoots(rng);
    }

    private void buildRoots(Random rng) {
        Vec top = new Vec(cx, cy - extent * 0.52, cz); Vec[] trunk = new Vec[7]; trunk[0] = top;
        for (int i = 1; i < trunk.length; i++) {
            double t = i / (double)(trunk.length - 1);
            // The trunk climbs from 0.52·extent below cy to 0.52·extent above it and wobbles in x
            // and z as it goes.
            Vec next = new Vec(cx + Math.sin(t*Math.PI*1.4)*extent*0.12, cy - extent*0.52 + t*extent*1.04,
                cz + Math.sin(t*Math.PI*1.8+1.1)*extent*0.1);
            // Radius shrinks from 34 by up to 42%, and the end radius is floored at 17; at i = 6,
            // r0 = 19.72 and r1 = 34·(1 - 1.143·0.42) ≈ 17.68.
            double r0 = 34 * (1 - t * 0.42), r1 = 34 * (1 - (t + 1.0/trunk.length) * 0.42);
            segments.add(new Segment(top, next, r0, Math.max(17, r1))); trunk[i] = next; top = next;
        }
        for (int b = 0; b < 7; b++) {
            // at is 1 to 5, so roots never start at either end of the trunk.
            int at = 1 + rng.nextInt(trunk.length - 2); Vec parent = trunk[at];
            double a = rng.nextDouble() * Math.PI * 2, length = extent * (0.32 + rng.nextDouble() * 0.34);
            // The bend point sits at 48% of the root's length horizontally, between 40.5 below and
            // 49.5 above the parent; the tip is a further 38.5 below to 31.5 above it.
            Vec mid = new Vec(parent.x + Math.cos(a)*length*0.48, parent.y + (rng.nextDouble()-0.45)*90,
                parent.z + Math.sin(a)*length*0.48);
            Vec end = new Vec(parent.x + Math.cos(a)*length, mid.y + (rng.nextDouble()-0.55)*70,
                parent.z + Math.sin(a)*length);
            double rr = 13 + rng.nextDouble() * 9;
            // Each root tapers from rr to 0.72·rr at the bend, then down to a tip radius of 3 to
            // 7.
            segments.add(new Segment(parent, mid, rr, rr*0.72)); segments.add(new Segment(mid, end, rr*0.72, 3 + rng.nextDouble()*4));
            // About 45% of roots add a flattened knot where they leave the trunk.
            if (rng.nextDouble() < .45) nodes.add(new Node(parent, rr*1.45, rr));
        }
    }

    private void buildSpine(Random rng) {
        // v is u turned 90° in the horizontal plane, and the vertebrae sway sideways along v.
        double a = rng.nextDouble() * Math.PI * 2, ux = Math.cos(a), uz = Math.sin(a), vx = -uz, vz = ux; Vec prev = null; int count = 15;
        for (int i = 0; i < count; i++) {
            double t = i / (double)(count - 1), along = (t*2 - 1) * extent * .82;
            Vec p = new Vec(cx + ux*along + vx*Math.sin(t*Math.PI*2.2)*extent*.1, cy + Math.sin(t*Math.PI*1.7)*55,
                cz + uz*along + vz*Math.sin(t*Math.PI*2.2)*extent*.1);
            // Vertebra radius rises from 22 at the ends to 35 in the middle, and is 1.18 times
            // wider horizontally.
            double radiusNode = 22 + Math.sin(t*Math.PI) * 13; nodes.add(new Node(p, radiusNode*1.18, radiusNode));
            if (prev != null) segments.add(new Segment(prev, p, 10, 10));
            if (i > 0 && i < count - 1) {
                double rib = extent * (0.14 + 0.07*Math.sin(t*Math.PI));
                Vec left = new Vec(p.x + vx*rib, p.y - 22 - rib*.18, p.z + vz*rib), right = new Vec(p.x - vx*rib, p.y - 22 - rib*.18, p.z - vz*rib);
                // Every inner vertebra gets a left rib; right ribs are left out at i = 4, 8 and
                // 12.
                segments.add(new Segment(p, left, 8, 3)); if (i % 4 != 0) segments.add(new Segment(p, right, 8, 3));
            }
            prev = p;
        }
    }

    @Override public double sample(double x, double y, double z) {
        // Beyond extent + 80 horizontally, returns -100 without testing any part; -100 is also the
        // starting floor.
        if (Math.hypot(x-cx, z-cz) > extent + 80) return -100; double field = -100;
        for (Segment s : segments) field = Math.max(field, s.field(x,y,z));
        for (Node n : nodes) field = Math.max(field, n.field(x,y,z));
        double sector = 2048, px = Math.rint(x/sector)*sector, pz = Math.rint(z/sector)*sector;
        // For y from 32 to 160, any point within 300 of a multiple of 2048 in x and z is forced to
        // -100.
        if (y >= 32 && y <= 160 && Math.hypot(x-px, z-pz) <= 300) return -100;
        return field;
    }
    @Override public double maxGradient() { return 1.5; }

    private record Vec(double x, double y, double z) {}
    private record Segment(Vec a, Vec b, double ra, double rb) {
        double field(double x, double y, double z) {
            double vx = b.x-a.x, vy = b.y-a.y, vz = b.z-a.z, l2 = vx*vx+vy*vy+vz*vz,
                t = l2 < 1.0E-8 ? 0 : ((x-a.x)*vx + (y-a.y)*vy + (z-a.z)*vz) / l2;
            t = Math.max(0, Math.min(1, t)); double radius = ra + (rb-ra) * t;
            return radius - Math.sqrt(sq(x-a.x-vx*t) + sq(y-a.y-vy*t) + sq(z-a.z-vz*t));
        }
    }
    private record Node(Vec c, double horizontal, double vertical) {
        double field(double x, double y, double z) {
            double dx = (x-c.x)/horizontal, dy = (y-c.y)/vertical, dz = (z-c.z)/horizontal;
            // The unit-ellipsoid value is scaled by the smaller radius; for example, horizontal 30
            // and vertical 20 give 20 at the centre and 0 on the surface.
            return Math.min(horizontal, vertical) * (1 - Math.sqrt(dx*dx + dy*dy + dz*dz));
        }
    }
    private static double sq(double v) { return v*v; }
    private static long seedOf(double x, double y, double z, double s) {
        long h = Double.doubleToLongBits(x*1.3 + y*7.7 + z*3.1 + s*5.9); h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; return h ^ h >>> 33;
    }
}
