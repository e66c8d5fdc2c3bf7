/*
 * Holds constants only: the single-letter formatting codes for the mod's text effects and a 24-bit
 * RGB color for each effect. The private constructor keeps the class from being created.
 */
package com.renvivel.goeticlegacy.client.font;

public final class ModFontCodes {
  public static final char GRADIENT_CODE = 'g';
  public static final char GLITCH_CODE = 'z';
  public static final char PULSE_CODE = 'p';
  public static final char NEON_CODE = 'h';
  public static final char TYPEWRITER_CODE = 't';
  public static final char BREATH_CODE = 'v';
  public static final char STARFIELD_CODE = 's';
  public static final char VOID_CODE = 'x';
  public static final char WIND_CODE = 'w';
  public static final int GRADIENT_COLOR = 0x66ff88;
  public static final int GLITCH_COLOR = 0xff66ff;
  public static final int PULSE_COLOR = 0xff6600;
  public static final int NEON_COLOR = 0x88ff88;
  public static final int TYPEWRITER_COLOR = 0x88ffff;
  /**
   * JADE, BREATH and SPECTRAL_BREATH differ only in the red byte (0x32, 0x33 and 0x34), so they
   * are three different int values.
   */
  public static final int JADE_COLOR = 0x32ff33;
  public static final int BREATH_COLOR = 0x33ff33;
  public static final int SPECTRAL_BREATH_COLOR = 0x34FF33;
  public static final int STARFIELD_COLOR = 0xFF9944;
  public static final int VOID_COLOR = 0xAA00FF;
  public static final int WIND_COLOR = 0x62E38A;

  private ModFontCodes() {}
}
