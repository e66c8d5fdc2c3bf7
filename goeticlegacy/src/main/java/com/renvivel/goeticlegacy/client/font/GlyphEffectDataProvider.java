package com.renvivel.goeticlegacy.client.font;

/** Exposes the effect data of the glyph currently being processed. */
public interface GlyphEffectDataProvider {
    /**
     * Implementations return data for whichever glyph they are processing at the time of the call.
     */
    GlyphEffectData goeticlegacy$getCurrentGlyphEffectData();
}
