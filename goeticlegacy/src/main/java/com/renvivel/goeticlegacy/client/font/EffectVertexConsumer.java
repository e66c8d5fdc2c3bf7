/*
 * Wraps another vertex consumer for font glyphs, buffering vertices until four form a quad and
 * then re-emitting that quad as one or more layers. The color of each quad's first vertex is
 * packed into an RGB key, resolved to a font effect state and passed to the tracker, which returns
 * the GlyphEffectData for the whole quad. On the fourth vertex, emitQuad writes optional spectral
 * and glitch ghost copies and then the base copy. Per layer it offsets positions, re-encodes
 * colors, scales alpha and may rewrite light values. Callers must give a position before any other
 * attribute of each vertex.
 */
package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public final class EffectVertexConsumer implements VertexConsumer {

    private final VertexConsumer delegate;
    private final GlyphEffectTracker tracker;
    /**
     * The glitch frame is passed in, but the breath and temporal frames are captured once in the
     * constructor, so every quad from this instance uses the same snapshot.
     */
    private final GlyphGlitchMotion.Frame glitchFrame;
    private final GlyphSpectralBreathMotion.Frame breathFrame;
    private final FontTemporalTimeline.Frame temporalFrame;
    private final NihilFontContext.Frame dreamFrame;
    /**
     * Reference height handed to encodeHeight for materials that use line height.
     */
    private final float lineTop;
    /**
     * Completed vertices of the quad in progress; cleared after each emission.
     */
    private final List<Vertex> quad = new ArrayList<>(4);
    /**
     * Vertex whose attributes are being filled; null between vertices.
     */
    private Vertex current;
    /**
     * Effect data for the quad in progress; reset to NONE after each quad.
     */
    private GlyphEffectData data = GlyphEffectData.NONE;

    public EffectVertexConsumer(
        VertexConsumer delegate,
        GlyphEffectTracker tracker,
        GlyphGlitchMotion.Frame glitchFrame
    ) {

        // The three-argument form takes its dream frame from NihilFontContext.current() and uses a
        // line top of 0.
        this(delegate, tracker, glitchFrame, NihilFontContext.current(), 0F);
    }

    public EffectVertexConsumer(
        VertexConsumer delegate,
        GlyphEffectTracker tracker,
        GlyphGlitchMotion.Frame glitchFrame,
        NihilFontContext.Frame dreamFrame,
        float lineTop
    ) {

        this.delegate = delegate;
        this.tracker = tracker;
        this.glitchFrame = glitchFrame;
        this.breathFrame = GlyphSpectralBreathMotion.capture();
        this.temporalFrame = FontTemporalTimeline.capture();
        this.dreamFrame = dreamFrame;
        this.lineTop = lineTop;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {

        // A new position ends the previous vertex if its end call was skipped, so that vertex
        // still joins the quad.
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
        // Effect lookup runs only for the first vertex of a quad, so later colors cannot change
        // it. For red 0x12, green 0x34 and blue 0x56, the packed key is 0x123456.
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
        // Only the fourth vertex triggers emission; fewer vertices stay buffered.
        if (quad.size() == 4) {

            emitQuad();
        }
    }

    private void emitQuad() {

        // Glitch ghosts need both the GLITCH overlay and an active glitch frame, while the
        // spectral ghost needs only its overlay.
        boolean split = data.hasOverlay(FontEffectRegistry.Overlay.GLITCH) && glitchFrame.active();
        boolean spectralEcho = data.hasOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
        if (spectralEcho) {

            emitLayer(GlyphEffectVertexEncoding.RenderLayer.SPECTRAL_GHOST, breathFrame.alpha());
        }
        if (split) {

            // Warm and cool ghosts use a fixed 0.46 alpha multiplier, and every ghost layer is
            // submitted before the base layer.
            emitLayer(GlyphEffectVertexEncoding.RenderLayer.WARM_GHOST, 0.46F);
            emitLayer(GlyphEffectVertexEncoding.RenderLayer.COOL_GHOST, 0.46F);
        }
        emitLayer(GlyphEffectVertexEncoding.RenderLayer.BASE, 1F);
        quad.clear();
        data = GlyphEffectData.NONE;
    }

    private void emitLayer(GlyphEffectVertexEncoding.RenderLayer layer, float alphaMultiplier) {

        GlyphGlitchMotion.Offset offset = GlyphGlitchMotion.offset(glitchFrame, data, layer);
        float offsetX = offset.x();
        float offsetY = offset.y();
        // The spectral ghost replaces the glitch offset with the breath frame's ghost offset.
        if (layer == GlyphEffectVertexEncoding.RenderLayer.SPECTRAL_GHOST) {

            offsetX = breathFrame.ghost().x();
            offsetY = breathFrame.ghost().y();
        }
        // Custom data carries its effect encoded into the RGB channels for each layer; non-custom
        // vertices keep their captured color.
        int encoded = data.isCustom() ? GlyphEffectVertexEncoding.encode(data, layer) : 0;
        float temporalAlpha = temporalFrame.alpha(data);
        VertexConsumer output = delegate;
        // Nihil materials are routed through a NihilFontVertexConsumer when a dream frame exists;
        // otherwise output goes straight to the delegate.
        if (NihilFontContext.isMaterial(data.material()) && dreamFrame != null) {

            output = new NihilFontVertexConsumer(output, dreamFrame, data.material());
        }
        for (Vertex vertex : quad) {

            if (vertex.matrix != null) {

                output.m_252986_(vertex.matrix, (float) vertex.x + offsetX, (float) vertex.y + offsetY, (float) vertex.z);
            } else {

                output.m_5483_(vertex.x + offsetX, vertex.y + offsetY, vertex.z);
            }
            if (data.isCustom()) {

                // Alpha is the captured alpha times the layer multiplier times the temporal alpha.
                // For example, 255 * 0.46 * 1 = 117.3, which rounds to 117.
                output.m_6122_(
                    (encoded >> 16) & 0xFF,
                    (encoded >> 8) & 0xFF,
                    encoded & 0xFF,
                    Math.round(vertex.alpha * alphaMultiplier * temporalAlpha)
                );
            } else {

                output.m_6122_(vertex.red, vertex.green, vertex.blue, vertex.alpha);
            }
            output.m_7421_(vertex.u, vertex.v);
            // Optional attributes are forwarded only when the caller set them on that vertex.
            if (vertex.hasOverlay) {

                output.m_7122_(vertex.overlayU, vertex.overlayV);
            }
            // Line-height materials always get a light value, with V replaced by the vertex height
            // relative to lineTop, even if the vertex never had a light call.
            if (ItemNameFontVertexConsumer.usesLineHeight(data.material())) {

                output.m_7120_(vertex.lightU, ItemNameFontVertexConsumer.encodeHeight(vertex.y, lineTop));
            } else if (vertex.hasLight) {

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

        if (current == null) {

            // Setting attributes before any position fails at once.
            throw new IllegalStateException("Font vertex attributes without a vertex");
        }
    }

    /**
     * This call and the next one go straight to the delegate without buffering.
     */
    @Override
    public void m_7404_(int r, int g, int b, int a) {

        delegate.m_7404_(r, g, b, a);
    }

    @Override
    public void m_141991_() {

        delegate.m_141991_();
    }

    private static final class Vertex {

        private final Matrix4f matrix;
        private final double x;
        private final double y;
        private final double z;
        /**
         * Color defaults to opaque white when no color call arrives for a vertex.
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
