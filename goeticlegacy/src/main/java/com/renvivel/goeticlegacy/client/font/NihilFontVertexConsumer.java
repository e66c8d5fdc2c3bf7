/*
 * Wraps a vertex consumer for glyphs in a nihil material. It holds each vertex's position and
 * attributes until four make a quad, then passes the quad to the delegate, shifted by a jitter
 * that depends on time. During a burst it also cuts the quad into horizontal strips that slide
 * sideways by different amounts. Timing and line position come from the Frame given at
 * construction, whose seconds value picks a point in a 12-second cycle. Attribute setters write
 * into the vertex opened by the last position call, so each vertex must start with a position
 * call.
 */
package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public final class NihilFontVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final NihilFontContext.Frame frame;
    private final float strength;
    /**
     * Finished vertices waiting for the fourth; cleared after each emit, so vertices are only ever
     * grouped four at a time.
     */
    private final List<Vertex> quad = new ArrayList<>(4);
    /**
     * Vertex under construction; null after each end-of-vertex call until the next position call.
     */
    private Vertex current;

    public NihilFontVertexConsumer(
            VertexConsumer delegate,
            NihilFontContext.Frame frame,
            FontEffectRegistry.Material material) {
        this.delegate = delegate;
        this.frame = frame;
        strength = strength(material);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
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

    /**
     * Its arguments are discarded: emitStrip sends the frame-encoded line-relative position
     * through this slot instead.
     */
    @Override
    public VertexConsumer m_7120_(int u, int v) {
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
        if (quad.size() != 4) return;
        emit();
        quad.clear();
    }

    private void emit() {
        var min = quad.stream().mapToDouble(vertex -> vertex.y).min().orElseThrow();
        var max = quad.stream().mapToDouble(vertex -> vertex.y).max().orElseThrow();
        // Outside a burst, or for a quad with no height, the quad goes out whole; jitter is then
        // also zero because its envelope is scaled by burst.
        if (burst(frame.seconds()) == 0.0F || max <= min) {
            emitStrip(quad, 0.0F);
            return;
        }

        // Split the glyph quad into horizontal strips at fixed glyph pixel rows.
        var edges = new ArrayList<Double>();
        edges.add(min);
        for (var pixel : new int[] {4, 7, 10, 12}) {
            // Rows are half a unit apart, matching the doubling in localY below. With frame.y 10,
            // pixel 4 gives an edge at 12, kept only if it cuts the quad strictly inside.
            var edge = frame.y() + pixel * 0.5;
            if (edge > min && edge < max) edges.add(edge);
        }
        edges.add(max);

        for (var index = 0; index + 1 < edges.size(); index++) {
            var top = edges.get(index);
            var bottom = edges.get(index + 1);
            var band = clip(clip(quad, top, true), bottom, false);
            // A quad whose top and bottom edges are horizontal yields four vertices per strip; any
            // other shape fails here.
            if (band.size() != 4) {
                throw new IllegalStateException("Nihil font glyph is not a planar font quad");
            }
            // Strip midpoint in glyph pixels. With top 12, bottom 13.5 and frame.y 10 it is (12.75
            // - 10) * 2 = 5.5, which band treats as the upper stripe.
            var localY = (float) (((top + bottom) * 0.5 - frame.y()) * 2.0);
            emitStrip(band, band(localY, frame.seconds(), strength));
        }
    }

    private void emitStrip(List<Vertex> vertices, float band) {
        // Jitter depends only on the frame's seconds, so every strip of every glyph in the line
        // moves together; only band differs per strip.
        var jitter = jitter(frame.seconds(), strength);
        for (var vertex : vertices) {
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
        var previousInside = above ? previous.y >= value : previous.y <= value;
        for (var current : input) {
            var currentInside = above ? current.y >= value : current.y <= value;
            if (currentInside != previousInside) {
                // The two vertices lie on opposite sides here, so their y values differ and the
                // division is defined.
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

        /**
         * Position and texture coordinates are interpolated; colour, overlay, normal and matrix
         * are copied from this vertex.
         */
        Vertex between(Vertex other, double t) {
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

    private record Offset(float x, float y) {}

    private static float strength(FontEffectRegistry.Material material) {
        // Every material other than NIHIL gets the reduced strength.
        return material == FontEffectRegistry.Material.NIHIL ? 1.0F : 0.34F;
    }

    /**
     * Integer hash mapped into 0..1; equal inputs give equal output, so a value holds steady for a
     * whole tick.
     */
    private static float noise(int x, int y, int tick) {
        int n = x * 1973 + y * 9277 + tick * 26699 + 911;
        n = (n ^ n >>> 16) * -2048144777;
        n = (n ^ n >>> 13) * -1028477379;
        return ((n ^ n >>> 16) & 0xffff) / 65535.0F;
    }

    /**
     * Two pulses per cycle, peaking around 3.2 and 8.6 seconds. At 3.2 it is 1; at 3.0 (dt -0.2,
     * before the 0.13 lead) it is 0.
     */
    private static float burst(float seconds) {
        float t = phase(seconds);
        return Math.max(pulse(t, 3.2F, 0.13F, 0.18F), pulse(t, 8.6F, 0.15F, 0.2F));
    }

    private static Offset jitter(float seconds, float strength) {
        float t = phase(seconds);
        // 48 ticks per second, so the jitter direction changes every 1/48 second.
        int tick = (int) Math.floor(t * 48.0F);
        float envelope = burst(t) * strength;
        return new Offset(
                (noise(11, 7, tick) - 0.5F) * 1.25F * envelope,
                (noise(5, 17, tick) - 0.5F) * 0.55F * envelope);
    }

    private static float band(float fontY, float seconds, float strength) {
        // Rows 4 to 7 shift one way and rows 10 to 12 shift 0.65 as far the other way. At a peak
        // with NIHIL strength, row 5 shifts 1.7 to 2.3, halved in emitStrip.
        float stripe = fontY >= 4.0F && fontY < 7.0F ? 1.0F : (fontY >= 10.0F && fontY < 12.0F ? -0.65F : 0.0F);
        int tick = (int) Math.floor(phase(seconds) * 48.0F);
        return stripe * (1.7F + noise(3, 9, tick) * 0.6F) * burst(seconds) * strength;
    }

    /**
     * Wraps into 0..12 using floor, so negative inputs also land in range.
     */
    private static float phase(float seconds) { return seconds - (float) Math.floor(seconds / 12.0F) * 12.0F; }

    /**
     * Rises from 0 at dt = -lead to 1 at dt = -0.22 * lead, stays at 1, then falls from dt = 0.22
     * * tail to 0 at dt = tail.
     */
    private static float pulse(float t, float center, float lead, float tail) {
        float dt = t - center;
        return smooth(-lead, -lead * 0.22F, dt) * (1.0F - smooth(tail * 0.22F, tail, dt));
    }

    /**
     * Smoothstep: value is clamped into start..end and eased with 3t² - 2t³.
     */
    private static float smooth(float start, float end, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - start) / (end - start)));
        return t * t * (3.0F - 2.0F * t);
    }
}
