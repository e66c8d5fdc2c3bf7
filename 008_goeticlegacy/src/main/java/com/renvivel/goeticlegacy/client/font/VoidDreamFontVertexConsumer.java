package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/**
 * Holds each group of four vertices until the group is complete. It then passes the group to the
 * delegate, cut into horizontal strips that each shift sideways by their own time-driven offset.
 */
public final class VoidDreamFontVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final VoidDreamFontContext.Frame frame;
    private final float strength;
    private final List<Vertex> quad = new ArrayList<>(4);
    private Vertex current;

    public VoidDreamFontVertexConsumer(
            VertexConsumer delegate,
            VoidDreamFontContext.Frame frame,
            FontEffectRegistry.Material material) {
        this.delegate = delegate;
        this.frame = frame;
        strength = VoidDreamFontMotion.strength(material);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // Each position call starts a new vertex and discards any unfinished one. The attribute
        // setters below need a position call first, because current is null after m_5752_.
        current = new Vertex(null, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        current = new Vertex(matrix, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        current.r = red;
        current.g = green;
        current.b = blue;
        current.a = alpha;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        current.u = u;
        current.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        current.overlayU = u;
        current.overlayV = v;
        current.overlay = true;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        // The incoming value is dropped. emitStrip writes frame-encoded coordinates in this slot
        // instead.
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        current.nx = x;
        current.ny = y;
        current.nz = z;
        current.normal = true;
        return this;
    }

    @Override
    public void m_5752_() {
        quad.add(current);
        current = null;
        // Only full groups of four are emitted. A partial group waits for later vertices.
        if (quad.size() != 4) return;
        emit();
        quad.clear();
    }

    private void emit() {
        var min = quad.stream().mapToDouble(vertex -> vertex.y).min().orElseThrow();
        var max = quad.stream().mapToDouble(vertex -> vertex.y).max().orElseThrow();
        // With no burst, or with a zero-height quad, the quad goes through whole and gets jitter
        // only.
        if (VoidDreamFontMotion.burst(frame.seconds()) == 0.0F || max <= min) {
            emitStrip(quad, 0.0F);
            return;
        }

        // Split the glyph quad into horizontal strips at fixed glyph pixel rows.
        var edges = new ArrayList<Double>();
        edges.add(min);
        // Candidate edges sit at frame.y() + row * 0.5. For example, frame.y() = 10 gives 12,
        // 13.5, 15 and 16. Only edges strictly between min and max are kept, so no zero-height
        // strip appears. The rows must stay ascending, because neighbouring edges form the strips.
        for (var pixel : new int[] {4, 7, 10, 12}) {
            var edge = frame.y() + pixel * 0.5;
            if (edge > min && edge < max) edges.add(edge);
        }
        edges.add(max);

        for (var index = 0; index + 1 < edges.size(); index++) {
            var top = edges.get(index);
            var bottom = edges.get(index + 1);
            // An axis-aligned quad clipped by two horizontal lines gives exactly four vertices.
            // Any other shape fails the check below.
            var band = clip(clip(quad, top, true), bottom, false);
            if (band.size() != 4) {
                throw new IllegalStateException("Void font glyph is not a planar font quad");
            }
            // This is the strip centre in glyph rows relative to frame.y(). For example, top 12,
            // bottom 13.5 and frame.y() 10 give (12.75 - 10) * 2 = 5.5.
            var localY = (float) (((top + bottom) * 0.5 - frame.y()) * 2.0);
            emitStrip(band, VoidDreamFontMotion.band(localY, frame.seconds(), strength));
        }
    }

    private void emitStrip(List<Vertex> vertices, float band) {
        // Jitter is computed once per strip, so all vertices of a strip move together.
        var jitter = VoidDreamFontMotion.jitter(frame.seconds(), strength);
        for (var vertex : vertices) {
            // The band offset moves x only, while jitter moves both axes. Both are halved.
            var x = (float) vertex.x + (jitter.x() + band) * 0.5F;
            var y = (float) vertex.y + jitter.y() * 0.5F;
            if (vertex.matrix == null) {
                delegate.m_5483_(x, y, vertex.z);
            } else {
                delegate.m_252986_(vertex.matrix, x, y, (float) vertex.z);
            }
            delegate.m_6122_(vertex.r, vertex.g, vertex.b, vertex.a)
                    .m_7421_(vertex.u, vertex.v);
            if (vertex.overlay) {
                delegate.m_7122_(vertex.overlayU, vertex.overlayV);
            }
            // The delegate receives the unshifted original position, encoded by the frame.
            delegate.m_7120_(frame.encodeX(vertex.x), frame.encodeY(vertex.y));
            if (vertex.normal) {
                delegate.m_5601_(vertex.nx, vertex.ny, vertex.nz);
            }
            delegate.m_5752_();
        }
    }

    // Clips the polygon against a horizontal line, keeping the part above or below it.
    private static List<Vertex> clip(List<Vertex> input, double value, boolean above) {
        var result = new ArrayList<Vertex>(4);
        var previous = input.get(input.size() - 1);
        // Starting from the last vertex means the closing edge, from last to first, is also
        // tested. A point on the line counts as inside.
        var previousInside = above ? previous.y >= value : previous.y <= value;
        for (var current : input) {
            var currentInside = above ? current.y >= value : current.y <= value;
            if (currentInside != previousInside) {
                // This runs only when the two ends lie on opposite sides, so their y values differ
                // and the divisor is never zero.
                var t = (value - previous.y) / (current.y - previous.y);
                result.add(previous.between(current, t));
            }
            if (currentInside) result.add(current);
            previous = current;
            previousInside = currentInside;
        }
        return result;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        delegate.m_7404_(red, green, blue, alpha);
    }

    @Override
    public void m_141991_() {
        delegate.m_141991_();
    }

    private static final class Vertex {
        final Matrix4f matrix;
        final double x;
        final double y;
        final double z;
        int r;
        int g;
        int b;
        int a;
        int overlayU;
        int overlayV;
        float u;
        float v;
        float nx;
        float ny;
        float nz;
        boolean overlay;
        boolean normal;

        Vertex(Matrix4f matrix, double x, double y, double z) {
            this.matrix = matrix;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Vertex between(Vertex other, double t) {
            // Only position and texture UV are interpolated. Matrix, colour, overlay and normal
            // come from this vertex.
            var result = new Vertex(matrix, x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
            result.r = r;
            result.g = g;
            result.b = b;
            result.a = a;
            result.u = (float) (u + (other.u - u) * t);
            result.v = (float) (v + (other.v - v) * t);
            result.overlayU = overlayU;
            result.overlayV = overlayV;
            result.overlay = overlay;
            result.nx = nx;
            result.ny = ny;
            result.nz = nz;
            result.normal = normal;
            return result;
        }
    }
}
