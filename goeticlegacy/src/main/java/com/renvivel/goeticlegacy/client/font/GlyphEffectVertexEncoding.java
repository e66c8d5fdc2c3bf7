/*
 * Packs a glyph's effect data into one RGB integer through FontVertexProtocol.encodeRgb, choosing
 * a single red-byte marker for it. It also maps an RGB triple back to an effect through
 * FontEffectRegistry.
 */
package com.renvivel.goeticlegacy.client.font;

/** Encodes glyph effect metadata into the BakedGlyph RGB vertex protocol. */
public final class GlyphEffectVertexEncoding {
    private GlyphEffectVertexEncoding() {}

    /** RGB vertex layer channel (bits 0-1). Each ghost technique has a distinct integer identity. */
    public enum RenderLayer {
        /**
         * These ids fill the two-bit layer field; encodeRgb rejects any value above 3.
         */
        BASE(0), WARM_GHOST(1), COOL_GHOST(2), SPECTRAL_GHOST(3);

        private final int id;

        RenderLayer(final int id) { this.id = id; }
    }

    public static int encode(final GlyphEffectData data) {
        return encode(data, RenderLayer.BASE);
    }

    public static int encode(final GlyphEffectData data, final RenderLayer layer) {
        int id = FontEffectRegistry.vertexMarker(data.material());
        // Marker priority runs material, then the glitch overlay, then spectral breath, then
        // typewriter, and the first non-NONE marker wins. A glyph with both a material and
        // typewriter therefore carries the material marker.
        if (id == FontVertexProtocol.MARKER_NONE && data.hasOverlay(FontEffectRegistry.Overlay.GLITCH)) {
            id = FontEffectRegistry.vertexMarker(FontEffectRegistry.Overlay.GLITCH);
        }
        if (id == FontVertexProtocol.MARKER_NONE && data.hasOverlay(FontEffectRegistry.Overlay.SPECTRAL_BREATH)) {
            id = FontEffectRegistry.vertexMarker(FontEffectRegistry.Overlay.SPECTRAL_BREATH);
        }
        if (id == FontVertexProtocol.MARKER_NONE && data.hasTemporal(FontEffectRegistry.Temporal.TYPEWRITER)) {
            id = FontEffectRegistry.vertexMarker(FontEffectRegistry.Temporal.TYPEWRITER);
        }
        // encodeRgb keeps only the ordinal's low byte (300 becomes 44) and the seed's low four
        // bits. A negative ordinal, as in GlyphEffectData.NONE, makes encodeRgb throw.
        return FontVertexProtocol.encodeRgb(id, data.ordinal(), data.seed(), data.state().overlayFlags(), layer.id);
    }

    public static FontEffectRegistry.Effect resolveMarker(final int red, final int green, final int blue) {
        // Reassembles the channels as 0xRRGGBB; the bytes are not masked, so each one must already
        // lie in 0–255.
        return FontEffectRegistry.resolvePlaceholderRgb((red << 16) | (green << 8) | blue);
    }
}
