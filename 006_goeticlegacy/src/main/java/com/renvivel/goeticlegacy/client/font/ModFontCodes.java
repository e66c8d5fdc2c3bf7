package com.renvivel.goeticlegacy.client.font;

/** Formatting codes and entry colors for mod-specific font effects. */
public final class ModFontCodes {
    private ModFontCodes() {}

    // Effect formatting codes.
    public static final char GRADIENT_CODE = 'g';          // shifting gradient coloring
    public static final char GLITCH_CODE = 'z';            // glitchy/corrupted look
    public static final char PULSE_CODE = 'p';             // rhythmic brightness pulse
    public static final char NEON_CODE = 'h';              // glow coloring
    public static final char TYPEWRITER_CODE = 't';        // characters appear sequentially
    public static final char BREATH_CODE = 'v';            // breathing effect
    public static final char STARFIELD_CODE = 's';         // star-like flicker
    public static final char VOID_CODE = 'x';              // void corruption

    // RGB payload used when entering an effect.
    public static final int GRADIENT_COLOR = 0x66FF88;      // light green
    public static final int GLITCH_COLOR = 0xFF66FF;        // magenta
    public static final int PULSE_COLOR = 0xFF6600;         // orange
    public static final int NEON_COLOR = 0x88FF88;          // light green
    public static final int TYPEWRITER_COLOR = 0x88FFFF;     // light cyan
    /**
     * Jade, breath and spectral breath differ only in the red byte, 0x32, 0x33 and 0x34, so these
     * values must not be rounded or merged.
     */
    public static final int JADE_COLOR = 0x32FF33;           // green
    public static final int BREATH_COLOR = 0x33FF33;         // green
    public static final int SPECTRAL_BREATH_COLOR = 0x34FF33; // green
    public static final int STARFIELD_COLOR = 0xFF9944;      // light orange
    public static final int VOID_COLOR = 0xAA00FF;          // purple
}
