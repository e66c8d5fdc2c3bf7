/*
 * Stores each attribute passed through the VertexConsumer setters in fields, and each call to
 * m_5752_ snapshots those fields into the quad array, handling every fourth snapshot as a quad. A
 * quad wholly on the inside of the plane (signed distance ≥ 0) is forwarded unchanged, and one
 * wholly outside is dropped. A straddling quad is split into two triangles, and clipTriangle cuts
 * each one against the plane. Every piece reaches the output as four vertices, so the output stays
 * in groups of four. Attribute fields persist between vertices, so a vertex that skips a setter
 * inherits the previous value.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Clips a captured quad against one plane as vertices are submitted.
 */
public final class SageDoorClipper implements VertexConsumer {
    /**
     * Signed distance is the dot product with (x, y, z) minus offset, and only its sign decides
     * inside or outside. Example: plane (0, 1, 0, 3) gives 2 for a vertex at y 5, so that vertex
     * is inside.
     */
    public record Plane(double x, double y, double z, double offset) {
        double distance(Vertex vertex) {
            return x * vertex.x + y * vertex.y + z * vertex.z - offset;
        }
    }

    record Vertex(double x, double y, double z, int r, int g, int b, int a, float u, float v,
                  int overlayU, int overlayV, int lightU, int lightV,
                  float nx, float ny, float nz) {
        /**
         * Interpolates every attribute linearly and rounds the integer ones, so halfway between
         * colour 255 and 0 gives 127.5, which rounds to 128; normals are mixed but not
         * renormalised.
         */
        Vertex between(Vertex other, double amount) {
            return new Vertex(
                    mix(this.x, other.x, amount), mix(this.y, other.y, amount), mix(this.z, other.z, amount),
                    mix(this.r, other.r, amount), mix(this.g, other.g, amount),
                    mix(this.b, other.b, amount), mix(this.a, other.a, amount),
                    (float) mix(this.u, other.u, amount), (float) mix(this.v, other.v, amount),
                    mix(this.overlayU, other.overlayU, amount), mix(this.overlayV, other.overlayV, amount),
                    mix(this.lightU, other.lightU, amount), mix(this.lightV, other.lightV, amount),
                    (float) mix(this.nx, other.nx, amount), (float) mix(this.ny, other.ny, amount),
                    (float) mix(this.nz, other.nz, amount)
            );
        }

        private static double mix(double first, double second, double amount) {
            return first + (second - first) * amount;
        }

        private static int mix(int first, int second, double amount) {
            return (int) Math.round(mix((double) first, (double) second, amount));
        }

        void emit(VertexConsumer target) {
            target.m_5483_(x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                    .m_7122_(overlayU, overlayV).m_7120_(lightU, lightV).m_5601_(nx, ny, nz).m_5752_();
        }
    }

    private final VertexConsumer output;
    private final Plane plane;
    /**
     * Holds up to four pending vertices. size counts how many are filled and returns to 0 once a
     * quad is handled, so a trailing partial quad is never emitted.
     */
    private final Vertex[] quad = new Vertex[4];
    private int size;
    private double x;
    private double y;
    private double z;
    /**
     * Colour starts as opaque white and, like every other attribute, keeps its last value across
     * vertices instead of resetting.
     */
    private int r = 255;
    private int g = 255;
    private int b = 255;
    private int a = 255;
    private float u;
    private float v;
    private float nx;
    private float ny;
    private float nz;
    private int overlayU;
    private int overlayV;
    private int lightU;
    private int lightV;

    public SageDoorClipper(VertexConsumer output, Plane plane) {
        this.output = output;
        this.plane = plane;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        this.overlayU = u;
        this.overlayV = v;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        this.lightU = u;
        this.lightV = v;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    /**
     * Only overwrites the current colour, which then carries over to the following vertices like
     * any other setter call.
     */
    @Override
    public void m_7404_(int r, int g, int b, int a) {
        m_6122_(r, g, b, a);
    }

    /**
     * Sets the current colour back to opaque white.
     */
    @Override
    public void m_141991_() {
        m_6122_(255, 255, 255, 255);
    }

    @Override
    public void m_5752_() {
        quad[size++] = new Vertex(x, y, z, r, g, b, a, u, v, overlayU, overlayV, lightU, lightV, nx, ny, nz);
        if (size < 4) {
            return;
        }
        size = 0;
        // Classifies all four corners in one pass; a vertex lying exactly on the plane counts as
        // inside.
        boolean allInside = true;
        boolean allOutside = true;
        for (Vertex vertex : quad) {
            boolean inside = plane.distance(vertex) >= 0.0;
            allInside &= inside;
            allOutside &= !inside;
        }
        if (allOutside) {
            return;
        }
        if (allInside) {
            for (Vertex vertex : quad) {
                vertex.emit(output);
            }
            return;
        }
        // Splits along the 0–2 diagonal into two triangles that share vertices 0 and 2, so the
        // clipped halves meet along that edge.
        emitPolygon(clipTriangle(quad[0], quad[1], quad[2], plane));
        emitPolygon(clipTriangle(quad[2], quad[3], quad[0], plane));
    }

    /**
     * Walks each edge from previous to current, starting with the edge from third to first. At
     * every sign change it adds the crossing point, and it adds each inside vertex, giving 0, 3 or
     * 4 vertices. Example: distances 2 then -1 give amount 2 / (2 - (-1)) = 2/3, the point where
     * that edge meets the plane.
     */
    static List<Vertex> clipTriangle(Vertex first, Vertex second, Vertex third, Plane plane) {
        List<Vertex> result = new ArrayList<>(4);
        Vertex previous = third;
        double previousDistance = plane.distance(previous);
        for (Vertex current : new Vertex[]{first, second, third}) {
            double distance = plane.distance(current);
            boolean previousInside = previousDistance >= 0.0;
            boolean currentInside = distance >= 0.0;
            if (previousInside != currentInside) {
                result.add(previous.between(current, previousDistance / (previousDistance - distance)));
            }
            if (currentInside) {
                result.add(current);
            }
            previous = current;
            previousDistance = distance;
        }
        return result;
    }

    private void emitPolygon(List<Vertex> polygon) {
        // An empty result from a half that lies wholly outside is skipped.
        if (polygon.size() < 3) {
            return;
        }
        polygon.get(0).emit(output);
        polygon.get(1).emit(output);
        polygon.get(2).emit(output);
        // A three-vertex piece is padded to four by repeating its third vertex, which forms a
        // degenerate quad and keeps the output in groups of four.
        polygon.get(polygon.size() == 3 ? 2 : 3).emit(output);
    }
}
