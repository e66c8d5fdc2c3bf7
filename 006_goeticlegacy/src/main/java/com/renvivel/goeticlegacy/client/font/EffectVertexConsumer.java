/*
 * Buffers the vertices of each glyph quad and replays the finished quad to the delegate consumer
 * once per effect layer. A vertex is opened by m_5483_ or m_252986_, filled by the attribute calls
 * and closed by m_5752_. On the fourth close, emitQuad draws an optional spectral ghost, then warm
 * and cool ghosts when glitch is active, and the base layer last. Effect data comes from the first
 * vertex's color through the registry and the tracker. The breath and temporal frames are captured
 * once per instance and shared by every quad it draws.
 */
package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/** Buffers each glyph quad and replays it to the delegate as one or more effect layers. */
public final class EffectVertexConsumer implements VertexConsumer {
    /**
     * Receives every replayed vertex; m_7404_ and m_141991_ are passed straight to it without
     * buffering.
     */
    private final VertexConsumer delegate;
    private final GlyphEffectTracker tracker;
    /**
     * The glitch frame is supplied by the caller, while the breath and temporal frames are
     * captured in the constructor, so every quad drawn through one instance sees the same motion
     * values.
     */
    private final GlyphGlitchMotion.Frame glitchFrame;
    private final GlyphSpectralBreathMotion.Frame breathFrame;
    private final FontTemporalTimeline.Frame temporalFrame;
    /**
     * Holds only completed vertices; emitQuad drains it once four have been queued.
     */
    private final List<Vertex> quad = new ArrayList<>(4);
    /**
     * The vertex being filled; null between m_5752_ and the next position call, which is what
     * ensureCurrent checks.
     */
    private Vertex current;
    /**
     * Set when the first vertex of a quad gets its color and reset to NONE after each quad is
     * emitted.
     */
    private GlyphEffectData data = GlyphEffectData.NONE;

    public EffectVertexConsumer(VertexConsumer delegate, GlyphEffectTracker tracker,
            GlyphGlitchMotion.Frame glitchFrame) {
        this.delegate = delegate;
        this.tracker = tracker;
        this.glitchFrame = glitchFrame;
        this.breathFrame = GlyphSpectralBreathMotion.capture();
        this.temporalFrame = FontTemporalTimeline.capture();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        // Starting a new position while a vertex is still open commits that vertex first, so it is
        // queued even if m_5752_ was never called for it.
        finishIncompleteVertex();
        // A null matrix marks the double-coordinate form; emitLayer replays each vertex through
        // the same overload it arrived by.
        this.current = new Vertex(null, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        finishIncompleteVertex();
        this.current = new Vertex(matrix, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        ensureCurrent();
        current.red = red;
        current.green = green;
        current.blue = blue;
        current.alpha = alpha;
        // Only the first vertex of a quad selects the effect data; colors of later vertices are
        // stored but never re-resolved. The packed value puts red in the top byte, so red 1, green
        // 2, blue 3 gives 0x010203.
        if (quad.isEmpty()) {
            FontEffectState state = FontEffectRegistry.resolveTransportRgb((red << 16) | (green << 8) | blue);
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
        quad.add(current);
        current = null;
        // Emission assumes glyphs arrive as four-vertex quads; fewer vertices stay buffered until
        // more arrive.
        if (quad.size() == 4) emitQuad();
    }

    private void emitQuad() {
        // The effect data is resolved once per quad, so all layers share it.
        boolean split = data.hasOverlay(FontEffectRegistry.Overlay.GLITCH) && glitchFrame.active();
        // Glitch ghosts need both the overlay flag and an active glitch frame, while the spectral
        // echo depends only on the overlay flag.
        boolean spectralEcho = data.hasOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
        if (spectralEcho) {
            emitLayer(GlyphEffectVertexEncoding.RenderLayer.SPECTRAL_GHOST, breathFrame.alpha());
        }
        if (split) {
            emitLayer(GlyphEffectVertexEncoding.RenderLayer.WARM_GHOST, 0.46F);
            emitLayer(GlyphEffectVertexEncoding.RenderLayer.COOL_GHOST, 0.46F);
        }
        // The base layer is always emitted last, so any ghost vertices reach the delegate before
        // the base vertices of the same quad.
        emitLayer(GlyphEffectVertexEncoding.RenderLayer.BASE, 1.0F);
        // Clearing both keeps one quad's effect data from leaking into the next quad.
        quad.clear();
        data = GlyphEffectData.NONE;
    }

    private void emitLayer(GlyphEffectVertexEncoding.RenderLayer layer, float alphaMultiplier) {
        // Every layer starts from the glitch offset; SPECTRAL_GHOST then replaces it with the
        // breath frame's ghost offset.
        GlyphGlitchMotion.Offset offset = GlyphGlitchMotion.offset(glitchFrame, data, layer);
        float offsetX = offset.x();
        float offsetY = offset.y();
        if (layer == GlyphEffectVertexEncoding.RenderLayer.SPECTRAL_GHOST) {
            offsetX = breathFrame.ghost().x();
            offsetY = breathFrame.ghost().y();
        }
        // Plain glyphs get no encoding and keep their original color in the replay.
        int encoded = data.isCustom() ? GlyphEffectVertexEncoding.encode(data, layer) : 0;
        // Temporal reveal is computed once per layer and combined with the layer's alpha multiplier.
        float temporalAlpha = temporalFrame.alpha(data);
        for (Vertex vertex : quad) {
            if (vertex.matrix != null) {
                delegate.m_252986_(vertex.matrix, (float) vertex.x + offsetX, (float) vertex.y + offsetY, (float) vertex.z);
            } else {
                delegate.m_5483_(vertex.x + offsetX, vertex.y + offsetY, vertex.z);
            }
            if (data.isCustom()) {
                // Custom glyphs carry the encoded layer value in RGB, and alpha is scaled. For
                // example, alpha 255 with multiplier 0.46 and temporal alpha 1 gives
                // Math.round(117.3) = 117.
                delegate.m_6122_((encoded >> 16) & 0xFF, (encoded >> 8) & 0xFF, encoded & 0xFF,
                        Math.round(vertex.alpha * alphaMultiplier * temporalAlpha));
            } else {
                delegate.m_6122_(vertex.red, vertex.green, vertex.blue, vertex.alpha);
            }
            delegate.m_7421_(vertex.u, vertex.v);
            // Optional attributes are forwarded only if the caller set them, so the replay mirrors
            // the original call sequence.
            if (vertex.hasOverlay) delegate.m_7122_(vertex.overlayU, vertex.overlayV);
            if (vertex.hasLight) delegate.m_7120_(vertex.lightU, vertex.lightV);
            if (vertex.hasNormal) delegate.m_5601_(vertex.normalX, vertex.normalY, vertex.normalZ);
            delegate.m_5752_();
        }
    }

    private void finishIncompleteVertex() {
        if (current != null) m_5752_();
    }

    private void ensureCurrent() {
        if (current == null) throw new IllegalStateException("Font vertex attributes without a vertex");
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, a); }

    @Override
    public void m_141991_() { delegate.m_141991_(); }

    /**
     * Position is fixed at creation, while color defaults to 255 in each channel, so a vertex
     * whose color is never set replays as opaque white.
     */
    private static final class Vertex {
        private final Matrix4f matrix;
        private final double x;
        private final double y;
        private final double z;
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
