/*
 * Holds one glyph's effect state, its ordinal, segment and seed; the accessors forward to
 * FontEffectState so callers can query material, overlays and temporal effects through the glyph.
 * NONE marks plain glyphs with ordinal and segment -1 and seed 0.
 */
package com.renvivel.goeticlegacy.client.font;

/** Per-glyph effect state, position within its segment, and seed. */
public record GlyphEffectData(FontEffectState state, int ordinal, int segmentId, int seed) {
    public static final GlyphEffectData NONE =
            new GlyphEffectData(FontEffectState.NONE, -1, -1, 0);

    public boolean isCustom() {
        return state.isCustom();
    }

    public FontEffectRegistry.Material material() {
        return state.material();
    }

    public boolean hasOverlay(final FontEffectRegistry.Overlay overlay) {
        return state.has(overlay);
    }

    public boolean hasTemporal(final FontEffectRegistry.Temporal temporal) {
        return state.has(temporal);
    }
}
