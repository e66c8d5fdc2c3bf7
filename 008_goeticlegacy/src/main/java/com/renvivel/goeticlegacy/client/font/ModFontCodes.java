/*
 * Holds the formatting characters and 24-bit placeholder colours that FontEffectRegistry pairs
 * with its effects.
 */
package com.renvivel.goeticlegacy.client.font;

public final class ModFontCodes {
    /**
     * Lowercase chars, matched exactly by resolveCode.
     */
    public static final char GRADIENT_CODE = 'g';
    public static final char GLITCH_CODE = 'z';
    public static final char PULSE_CODE = 'p';
    public static final char NEON_CODE = 'h';
    public static final char TYPEWRITER_CODE = 't';
    public static final char BREATH_CODE = 'v';
    public static final char STARFIELD_CODE = 's';
    public static final char VOID_CODE = 'x';
    public static final char WIND_CODE = 'w';
    /**
     * Colours used as placeholders must differ from each other, or register throws at class load.
     */
    public static final int GRADIENT_COLOR = 0x66FF88;
    public static final int GLITCH_COLOR = 0xFF66FF;
    public static final int PULSE_COLOR = 0xFF6600;
    public static final int NEON_COLOR = 0x88FF88;
    public static final int TYPEWRITER_COLOR = 0x88FFFF;
    public static final int JADE_COLOR = 0x32FF33;
    public static final int BREATH_COLOR = 0x33FF33;
    public static final int SPECTRAL_BREATH_COLOR = 0x34FF33;
    public static final int STARFIELD_COLOR = 0xFF9944;
    public static final int VOID_COLOR = 0xAA00FF;
    public static final int WIND_COLOR = 0x62E38A;
    public static final int VOID_DREAM_COLOR = 0xD8D9DA;
    public static final int VOID_DREAM_LORE_COLOR = 0xCDD0D2;

    private ModFontCodes() {}
}
