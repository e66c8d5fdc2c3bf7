/*
 * Packs a text-effect marker, a character ordinal, a seed, overlay flags and a layer into one
 * 24-bit RGB value. The marker fills the top byte and the low byte of the ordinal fills the middle
 * byte. The blue byte holds, from high bits to low, a 4-bit seed, 2 overlay bits and 2 layer bits.
 * A marker wider than a byte, a negative ordinal, or layer or overlay values wider than their bits
 * throw IllegalArgumentException, while the seed is silently masked.
 */
package com.renvivel.goeticlegacy.client.font;

public final class FontVertexProtocol {
  public static final int VERSION = 3;
  public static final int MARKER_NONE = 0x00;
  public static final int MARKER_TRANSCENDENT = 0x10;
  public static final int MARKER_JADE = 0x20;
  public static final int MARKER_PULSE = 0x30;
  public static final int MARKER_TYPEWRITER = 0x40;
  public static final int MARKER_STARFIELD = 0x50;
  public static final int MARKER_GLITCH = 0x60;
  public static final int MARKER_VOID = 0x70;
  public static final int MARKER_SPECTRAL_BREATH = 0x80;
  public static final int MARKER_WIND = 0x90;
  public static final int BYTE_MASK = 0xff;
  /**
   * The highest ordinal the middle byte can hold, 255.
   */
  public static final int MAX_ORDINAL = BYTE_MASK;
  public static final int LAYER_BITS = 2;
  public static final int LAYER_MASK = (1 << LAYER_BITS) - 1;
  public static final int OVERLAY_BITS = 2;
  public static final int OVERLAY_MASK = (1 << OVERLAY_BITS) - 1;
  public static final int OVERLAY_SHIFT = LAYER_BITS;
  public static final int SEED_SHIFT = LAYER_BITS + OVERLAY_BITS;
  public static final int SEED_BITS = 4;
  public static final int SEED_MASK = (1 << SEED_BITS) - 1;

  private FontVertexProtocol() {}

  public static int encodeRgb(
      int marker, int ordinal, int seed, int overlayFlags, int layer) {
    requireByte("marker", marker);
    if (ordinal < 0) {
      throw new IllegalArgumentException("Ordinal cannot be negative: " + ordinal);
    }
    if ((layer & ~LAYER_MASK) != 0) {
      throw new IllegalArgumentException("Layer exceeds " + LAYER_BITS + " bits: " + layer);
    }
    if ((overlayFlags & ~OVERLAY_MASK) != 0) {
      throw new IllegalArgumentException(
          "Overlay flags exceed " + OVERLAY_BITS + " bits: " + overlayFlags);
    }
    // Worked example: encodeRgb(0x40, 300, 5, 1, 2) gives blue 0x50 | 0x04 | 0x02 = 0x56. The
    // ordinal 300 keeps only its low byte, 0x2C, so the result is 0x402C56. A seed of 17 would be
    // stored as 1.
    int blue = (seed & SEED_MASK) << SEED_SHIFT;
    blue |= (overlayFlags & OVERLAY_MASK) << OVERLAY_SHIFT;
    blue |= layer;
    // Ordinals above 255 wrap here instead of being rejected, so ordinals 1 and 257 encode the
    // same way.
    return marker << 16 | ((ordinal & BYTE_MASK) << 8) | blue;
  }

  public static void requireByte(String field, int value) {
    if ((value & ~BYTE_MASK) != 0) {
      throw new IllegalArgumentException(field + " must fit in one byte: " + value);
    }
  }
}
