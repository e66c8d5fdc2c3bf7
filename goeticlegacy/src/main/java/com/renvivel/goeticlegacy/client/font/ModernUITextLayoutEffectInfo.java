package com.renvivel.goeticlegacy.client.font;

/** Exposes per-glyph effect data of a Modern UI text layout. */
public interface ModernUITextLayoutEffectInfo {
    /**
     * Valid glyph indices run from zero up to this count.
     */
    int goeticlegacy$getEffectGlyphCount();

    /** Returns the effect data for a layout glyph index. */
    GlyphEffectData goeticlegacy$getGlyphEffectData(int glyph);
}
