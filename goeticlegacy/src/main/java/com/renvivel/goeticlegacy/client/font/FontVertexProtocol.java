/*
 * Defines the one-byte shader markers and packs a marker, glyph ordinal, seed, overlay flags and
 * layer into one 24-bit color. requireByte is the shared range check that FontEffectRegistry also
 * applies to its markers.
 */
package com.renvivel.goeticlegacy.client.font;

/** Bitfield contract between chat color codes, vertex capture, and shader fields. */
public final class FontVertexProtocol {
    public static final int VERSION = 4;

    /**
     * Markers step by 16 from 0 to 208, so each fits the byte requireByte demands; MARKER_NONE
     * means no shader marker.
     */
    public static final int MARKER_NONE = 0;
    public static final int MARKER_TRANSCENDENT = 16;
    public static final int MARKER_JADE = 32;
    public static final int MARKER_PULSE = 48;
    public static final int MARKER_TYPEWRITER = 64;
    public static final int MARKER_STARFIELD = 80;
    public static final int MARKER_GLITCH = 96;
    public static final int MARKER_ENDER = 112;
    public static final int MARKER_SPECTRAL_BREATH = 128;
    public static final int MARKER_WIND = 144;
    public static final int MARKER_NIHIL = 160;
    public static final int MARKER_NIHIL_LORE = 176;
    public static final int MARKER_FLAWLESS = 192;
    public static final int MARKER_GOLDEN = 208;

    public static final int BYTE_MASK = 0xFF;
    public static final int MAX_ORDINAL = 255;
    public static final int LAYER_BITS = 2;
    public static final int LAYER_MASK = (1 << LAYER_BITS) - 1;
    public static final int OVERLAY_BITS = 2;
    public static final int OVERLAY_MASK = (1 << OVERLAY_BITS) - 1;
    public static final int OVERLAY_SHIFT = LAYER_BITS;
    public static final int SEED_SHIFT = 4;
    public static final int SEED_BITS = 4;
    public static final int SEED_MASK = (1 << SEED_BITS) - 1;

    // Bits 0-1 layer, 2-3 overlay flags, 4-7 seed, 8-15 ordinal, 16-23 marker.
    public static int encodeRgb(int marker, int ordinal, int seed, int overlayFlags, int layer) {
        requireByte("marker", marker);
        // Negative ordinals throw, but values above MAX_ORDINAL are not rejected; only the low
        // byte is kept, so 256 encodes as 0.
        if (ordinal < 0) {
            throw new IllegalArgumentException("Ordinal cannot be negative: " + ordinal);
        }
        if ((layer & ~LAYER_MASK) != 0) {
            throw new IllegalArgumentException("Layer exceeds " + LAYER_BITS + " bits: " + layer);
        }
        if ((overlayFlags & ~OVERLAY_MASK) != 0) {
            throw new IllegalArgumentException("Overlay flags exceed " + OVERLAY_BITS
                    + " bits: " + overlayFlags);
        }
        // The seed is masked to four bits without a check, so 17 becomes 1. Example: marker 16,
        // ordinal 3, seed 5, overlay flags 2, layer 1 give blue 0x50 | 0x08 | 0x01 = 0x59 and the
        // result 0x100359.
        int blue = (seed & SEED_MASK) << SEED_SHIFT;
        blue |= (overlayFlags & OVERLAY_MASK) << OVERLAY_SHIFT;
        blue |= layer;
        return (marker << 16) | ((ordinal & 0xFF) << 8) | blue;
    }

    public static void requireByte(String field, int value) {
        // Accepts 0 through 255; a negative value has high bits set and throws.
        if ((value & ~0xFF) != 0) {
            throw new IllegalArgumentException(field + " must fit in one byte: " + value);
        }
    }

    private FontVertexProtocol() {
    }
}
