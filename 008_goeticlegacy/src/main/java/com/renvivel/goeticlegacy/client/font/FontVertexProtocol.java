/*
 * Packs font effect data into one 24-bit RGB: a marker in the red byte, an ordinal in green, and
 * seed, overlay flags and layer in blue. The marker constants are multiples of 16 from 16 to 176,
 * all within the byte that requireByte enforces.
 */
package com.renvivel.goeticlegacy.client.font;

public final class FontVertexProtocol {
    public static final int VERSION = 4;
    public static final int MARKER_NONE = 0;
    public static final int MARKER_TRANSCENDENT = 16;
    public static final int MARKER_JADE = 32;
    public static final int MARKER_PULSE = 48;
    public static final int MARKER_TYPEWRITER = 64;
    public static final int MARKER_STARFIELD = 80;
    public static final int MARKER_GLITCH = 96;
    public static final int MARKER_VOID = 112;
    public static final int MARKER_SPECTRAL_BREATH = 128;
    public static final int MARKER_WIND = 144;
    public static final int MARKER_VOID_DREAM = 160;
    public static final int MARKER_VOID_DREAM_LORE = 176;
    public static final int BYTE_MASK = 0xFF;
    public static final int MAX_ORDINAL = BYTE_MASK;

    /**
     * Blue channel layout: bits 0-1 layer, bits 2-3 overlay flags, bits 4-7 seed.
     */
    public static final int LAYER_BITS = 2;
    public static final int LAYER_MASK = (1 << LAYER_BITS) - 1;
    public static final int OVERLAY_BITS = 2;
    public static final int OVERLAY_MASK = (1 << OVERLAY_BITS) - 1;
    public static final int OVERLAY_SHIFT = LAYER_BITS;
    public static final int SEED_SHIFT = LAYER_BITS + OVERLAY_BITS;
    public static final int SEED_BITS = 4;
    public static final int SEED_MASK = (1 << SEED_BITS) - 1;

    /**
     * Example: marker 48, ordinal 300, seed 5, overlay 2, layer 1 gives blue 80|8|1 = 0x59, green
     * 300&255 = 0x2C, red 0x30, so 0x302C59. Ordinals above 255 wrap and seeds keep only their low
     * four bits, while marker, layer and overlay values out of range throw.
     */
    public static int encodeRgb(int marker, int ordinal, int seed, int overlayFlags, int layer) {
        requireByte("marker", marker);
        if (ordinal < 0) {
            throw new IllegalArgumentException("Ordinal cannot be negative: " + ordinal);
        }
        if ((layer & ~LAYER_MASK) != 0) {
            throw new IllegalArgumentException("Layer exceeds " + LAYER_BITS + " bits: " + layer);
        }
        if ((overlayFlags & ~OVERLAY_MASK) != 0) {
            throw new IllegalArgumentException("Overlay flags exceed " + OVERLAY_BITS + " bits: " + overlayFlags);
        }
        int blue = (seed & SEED_MASK) << SEED_SHIFT;
        blue |= (overlayFlags & OVERLAY_MASK) << OVERLAY_SHIFT;
        // Layer was already checked to fit two bits, so it is OR-ed in without masking.
        blue |= layer;
        return (marker << 16) | ((ordinal & BYTE_MASK) << 8) | blue;
    }

    public static void requireByte(String field, int value) {
        // Negative values have high bits set and are rejected as well.
        if ((value & ~BYTE_MASK) != 0) {
            throw new IllegalArgumentException(field + " must fit in one byte: " + value);
        }
    }

    private FontVertexProtocol() {}
}
