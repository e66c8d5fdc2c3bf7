package com.renvivel.goeticlegacy.client.font;

/** Assigns stable metadata to each effect segment and glyph in one formatted sequence. */
public final class GlyphEffectTracker {
    private FontEffectState previous = FontEffectState.NONE;
    /**
     * Segment and ordinal start at -1 so that the first custom glyph gets 0 for both.
     */
    private int segmentId = -1;
    private int ordinal = -1;

    /** Builds the state from a single effect code. */
    public GlyphEffectData next(final FontEffectRegistry.Effect effect, final int glyphIdentity) {
        // The effect is applied to an empty state, so earlier codes are not combined with it.
        FontEffectState state = FontEffectRegistry.applyCode(FontEffectState.NONE, effect);
        return next(state, glyphIdentity);
    }

    /** Use once per glyph from a formatted sequence; state changes start a new segment. */
    public GlyphEffectData next(final FontEffectState state, final int glyphIdentity) {
        // A plain glyph resets the ordinal, and the next custom glyph starts a new segment even if
        // its state matches an earlier one.
        if (!state.isCustom()) {
            previous = state;
            ordinal = -1;
            return GlyphEffectData.NONE;
        }

        // A new segment starts whenever the custom state differs from the previous glyph's state.
        if (!state.equals(previous)) {
            segmentId++;
            ordinal = 0;
        } else {
            ordinal++;
        }
        previous = state;
        return new GlyphEffectData(state, ordinal, segmentId, stableSeed(state, segmentId, ordinal, glyphIdentity));
    }

    /**
     * The seed is deterministic, so the same glyph in the same position gets the same seed on
     * every frame.
     */
    private static int stableSeed(
            final FontEffectState state,
            final int segmentId,
            final int ordinal,
            final int identity
    ) {
        int value = 0x7F4A7C15;
        value = Integer.rotateLeft(value ^ state.hashCode(), 7) * 0x9E3779B9;
        value = Integer.rotateLeft(value ^ segmentId, 11) * 0x85EBCA6B;
        value = Integer.rotateLeft(value ^ ordinal, 13) * 0xC2B2AE35;
        return value ^ identity;
    }
}
