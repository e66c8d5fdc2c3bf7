package com.renvivel.goeticlegacy.client.font;

/**
 * Renderer-internal packing for BakedGlyph's hidden RGB vertex channel.
 *
 * <p>The red byte selects the material, the green byte carries the glyph ordinal, and the blue
 * byte carries seed, overlay flags and render layer.
 */
public final class FontVertexProtocol {
    private FontVertexProtocol() {}

    /** Bump when any placeholder marker or RGB metadata layout changes. */
    public static final int VERSION = 2;

    /** Red-byte material markers. */
    public static final int MARKER_NONE = 0x00;
    /**
     * Each marker uses only the high nibble of the red byte.
     */
    public static final int MARKER_TRANSCENDENT = 0x10;
    public static final int MARKER_JADE = 0x20;
    public static final int MARKER_PULSE = 0x30;
    public static final int MARKER_TYPEWRITER = 0x40;
    public static final int MARKER_STARFIELD = 0x50;
    public static final int MARKER_GLITCH = 0x60;
    public static final int MARKER_VOID = 0x70;
    public static final int MARKER_SPECTRAL_BREATH = 0x80;

    public static final int BYTE_MASK = 0xFF;
    /**
     * Ordinals above 255 are not rejected; the encoder keeps only their low byte.
     */
    public static final int MAX_ORDINAL = BYTE_MASK;

    // Blue byte: layer (2 bits), overlay flags (2), and seed (4).
    public static final int LAYER_BITS = 2;
    public static final int LAYER_MASK = (1 << LAYER_BITS) - 1;
    public static final int OVERLAY_BITS = 2;
    public static final int OVERLAY_MASK = (1 << OVERLAY_BITS) - 1;
    public static final int OVERLAY_SHIFT = LAYER_BITS;
    public static final int SEED_SHIFT = LAYER_BITS + OVERLAY_BITS;
    /**
     * The seed takes whatever bits layer and overlay leave free: 8 - 4 = 4 bits.
     */
    public static final int SEED_BITS = 8 - SEED_SHIFT;
    public static final int SEED_MASK = (1 << SEED_BITS) - 1;

    public static int encodeRgb(
            final int marker,
            final int ordinal,
            final int seed,
            final int overlayFlags,
            final int layer
    ) {
        requireByte("marker", marker);
        // Only negative ordinals throw; larger values are truncated to one byte.
        if (ordinal < 0) throw new IllegalArgumentException("Ordinal cannot be negative: " + ordinal);
        if ((layer & ~LAYER_MASK) != 0) {
            throw new IllegalArgumentException("Layer exceeds " + LAYER_BITS + " bits: " + layer);
        }
        if ((overlayFlags & ~OVERLAY_MASK) != 0) {
            throw new IllegalArgumentException("Overlay flags exceed " + OVERLAY_BITS + " bits: " + overlayFlags);
        }

        // The seed is masked rather than checked, so any int is accepted and only its low 4 bits
        // are kept.
        int blue = (seed & SEED_MASK) << SEED_SHIFT;
        blue |= (overlayFlags & OVERLAY_MASK) << OVERLAY_SHIFT;
        blue |= layer;
        // The marker lands in red, the ordinal in green and the packed blue byte in blue.
        return (marker << 16) | ((ordinal & BYTE_MASK) << 8) | blue;
    }

    public static void requireByte(final String field, final int value) {
        if ((value & ~BYTE_MASK) != 0) {
            throw new IllegalArgumentException(field + " must fit in one byte: " + value);
        }
    }
}
