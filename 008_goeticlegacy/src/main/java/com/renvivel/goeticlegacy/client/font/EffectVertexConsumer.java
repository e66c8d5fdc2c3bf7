/*
 * Wraps another vertex consumer for glyph rendering and buffers each four-vertex quad so it can be
 * replayed several times with effect styling. The colour set on the first vertex of a quad is
 * packed into an RGB value and resolved to an effect state. The tracker then turns that state into
 * the quad's effect data. When the fourth vertex ends, the quad is written out as optional
 * spectral and glitch ghost layers followed by the base layer, each with its own position offset,
 * colour and alpha. Breath and timeline frames are captured once at construction, so one instance
 * renders every quad against the same animation moment.
 */
package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.font.GlyphEffectVertexEncoding.RenderLayer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public final class EffectVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final GlyphEffectTracker tracker;
    private final GlyphGlitchMotion.Frame glitchFrame;
    private final GlyphSpectralBreathMotion.Frame breathFrame;
    private final FontTemporalTimeline.Frame temporalFrame;
    private final VoidDreamFontContext.Frame dreamFrame;
    /**
     * Vertices of the quad being built; emitQuad clears it once a fourth vertex is added, so it
     * holds at most four.
     */
    private final List<Vertex> quad = new ArrayList<>(4);
    /**
     * Vertex still receiving attributes; null between an end call and the next position call.
     */
    private Vertex current;
    /**
     * Effect data for the current quad; reset to NONE after each emit so the next quad resolves
     * its own.
     */
    private GlyphEffectData data = GlyphEffectData.NONE;

    public EffectVertexConsumer(VertexConsumer delegate, GlyphEffectTracker tracker,
            GlyphGlitchMotion.Frame glitchFrame) {
        // Uses the dream frame current at construction; it may be null, in which case emitLayer
        // skips the dream wrapper.
        this(delegate, tracker, glitchFrame, VoidDreamFontContext.current());
    }

    public EffectVertexConsumer(VertexConsumer delegate, GlyphEffectTracker tracker,
            GlyphGlitchMotion.Frame glitchFrame, VoidDreamFontContext.Frame dreamFrame) {
        this.delegate = delegate;
        this.tracker = tracker;
        this.glitchFrame = glitchFrame;
        breathFrame = GlyphSpectralBreathMotion.capture();
        temporalFrame = FontTemporalTimeline.capture();
        this.dreamFrame = dreamFrame;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // A new position while a vertex is still open ends that vertex first, so a caller that
        // skips the end call does not lose it.
        finishIncompleteVertex();
        current = new Vertex(null, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        finishIncompleteVertex();
        current = new Vertex(matrix, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        ensureCurrent();
        current.red = red;
        current.green = green;
        current.blue = blue;
        current.alpha = alpha;
        // Only the first vertex of a quad advances the tracker; e.g. red 200, green 100, blue 50
        // packs to (200<<16)|(100<<8)|50 = 13132850, and the other three vertices reuse the data
        // chosen from it.
        if (quad.isEmpty()) {
            FontEffectState state = FontEffectRegistry.resolveTransportRgb(
                    (red << 16) | (green << 8) | blue);
            data = tracker.next(state, (red << 16) | (green << 8) | blue);
        }
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        ensureCurrent();
        current.u = u;
        current.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        ensureCurrent();
        current.overlayU = u;
        current.overlayV = v;
        // The flag makes emitLayer replay the overlay only for vertices that received one.
        current.hasOverlay = true;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        ensureCurrent();
        current.lightU = u;
        current.lightV = v;
        current.hasLight = true;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        ensureCurrent();
        current.normalX = x;
        current.normalY = y;
        current.normalZ = z;
        current.hasNormal = true;
        return this;
    }

    @Override
    public void m_5752_() {
        ensureCurrent();
        // Output waits for a full quad because every layer replays all four vertices.
        quad.add(current);
        current = null;
        if (quad.size() == 4) {
            emitQuad();
        }
    }

    private void emitQuad() {
        // Ghost layers are written before the base, so the base quad is the last copy sent to the
        // delegate.
        boolean split = data.hasOverlay(FontEffectRegistry.Overlay.GLITCH) && glitchFrame.active();
        boolean spectralEcho = data.hasOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
        if (spectralEcho) {
            emitLayer(RenderLayer.SPECTRAL_GHOST, breathFrame.alpha());
        }
        if (split) {
            // Both glitch ghosts use 46% of the vertex alpha, e.g. 255 × 0.46 × a temporal alpha
            // of 1.0 rounds to 117.
            emitLayer(RenderLayer.WARM_GHOST, 0.46F);
            emitLayer(RenderLayer.COOL_GHOST, 0.46F);
        }
        emitLayer(RenderLayer.BASE, 1.0F);
        quad.clear();
        data = GlyphEffectData.NONE;
    }

    private void emitLayer(RenderLayer layer, float alphaMultiplier) {
        // The glitch offset is computed for every layer, but the spectral ghost discards it and
        // takes the breath frame's ghost offset instead.
        GlyphGlitchMotion.Offset offset = GlyphGlitchMotion.offset(glitchFrame, data, layer);
        float offsetX = offset.x();
        float offsetY = offset.y();
        if (layer == RenderLayer.SPECTRAL_GHOST) {
            offsetX = breathFrame.ghost().x();
            offsetY = breathFrame.ghost().y();
        }
        // Custom effects replace the vertex colour with a per-layer encoding; for plain text the
        // value is unused and the original colour passes through.
        int encoded = data.isCustom() ? GlyphEffectVertexEncoding.encode(data, layer) : 0;
        float temporalAlpha = temporalFrame.alpha(data);
        VertexConsumer output = delegate;
        // Dream materials are routed through an extra wrapper that is built fresh for each layer.
        if (VoidDreamFontContext.isMaterial(data.material()) && dreamFrame != null) {
            output = new VoidDreamFontVertexConsumer(output, dreamFrame, data.material());
        }
        for (Vertex vertex : quad) {
            // Keeps the form the caller used: matrix positions are replayed through the matrix
            // call with float coordinates, plain positions through the double call.
            if (vertex.matrix != null) {
                output.m_252986_(vertex.matrix, (float)vertex.x + offsetX,
                        (float)vertex.y + offsetY, (float)vertex.z);
            } else {
                output.m_5483_(vertex.x + offsetX, vertex.y + offsetY, vertex.z);
            }
            if (data.isCustom()) {
                // The encoding's three low bytes become red, green and blue, while alpha keeps the
                // vertex's own value scaled by the layer and temporal multipliers.
                output.m_6122_((encoded >> 16) & 0xFF, (encoded >> 8) & 0xFF, encoded & 0xFF,
                        Math.round(vertex.alpha * alphaMultiplier * temporalAlpha));
            } else {
                output.m_6122_(vertex.red, vertex.green, vertex.blue, vertex.alpha);
            }
            output.m_7421_(vertex.u, vertex.v);
            if (vertex.hasOverlay) {
                output.m_7122_(vertex.overlayU, vertex.overlayV);
            }
            if (vertex.hasLight) {
                output.m_7120_(vertex.lightU, vertex.lightV);
            }
            if (vertex.hasNormal) {
                output.m_5601_(vertex.normalX, vertex.normalY, vertex.normalZ);
            }
            output.m_5752_();
        }
    }

    private void finishIncompleteVertex() {
        if (current != null) {
            m_5752_();
        }
    }

    private void ensureCurrent() {
        // Attribute calls are only valid between a position call and the matching end call.
        if (current == null) throw new IllegalStateException("Font vertex attributes without a vertex");
    }

    /**
     * These two calls go straight to the delegate without buffering.
     */
    @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, a); }
    @Override public void m_141991_() { delegate.m_141991_(); }

    private static final class Vertex {
        private final Matrix4f matrix;
        private final double x;
        private final double y;
        private final double z;
        /**
         * Colour defaults to opaque white when a vertex never receives a colour call.
         */
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;
        private float u;
        private float v;
        private int overlayU;
        private int overlayV;
        private int lightU;
        private int lightV;
        private float normalX;
        private float normalY;
        private float normalZ;
        private boolean hasOverlay;
        private boolean hasLight;
        private boolean hasNormal;

        private Vertex(Matrix4f matrix, double x, double y, double z) {
            this.matrix = matrix;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
