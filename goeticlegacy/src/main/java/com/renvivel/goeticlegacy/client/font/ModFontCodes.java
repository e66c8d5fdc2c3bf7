/*
 * Holds the format characters and 24-bit placeholder colors that FontEffectRegistry registers,
 * plus ChatFormatting slots assigned from outside this class.
 */
package com.renvivel.goeticlegacy.client.font;

import net.minecraft.ChatFormatting;

/** Format codes and transport colors for custom font effects. */
public final class ModFontCodes {
    /**
     * The added ChatFormatting constants for the codes below, created and set by
     * ChatFormattingMixin while ChatFormatting initialises.
     */
    public static ChatFormatting GRADIENT;
    public static ChatFormatting NEON;
    public static ChatFormatting PULSE;
    public static ChatFormatting TYPEWRITER;
    public static ChatFormatting GLITCH;
    public static ChatFormatting BREATH;

    // Shader-rendered body text.
    public static final char GRADIENT_CODE = 'g';
    public static final char GLITCH_CODE = 'z';
    public static final char PULSE_CODE = 'p';

    // CPU-baked body text.
    public static final char NEON_CODE = 'h';

    // Live body-text effect.
    public static final char TYPEWRITER_CODE = 't';

    /**
     * FontEffectRegistry registers this as the code of Material.JADE, not of an overlay.
     */
    public static final char BREATH_CODE = 'v';
    public static final char STARFIELD_CODE = 's';
    public static final char ENDER_CODE = 'x';
    public static final char WIND_CODE = 'w';

    /**
     * Each color used as a placeholder must differ from the others, or registration throws while
     * FontEffectRegistry initialises.
     */
    public static final int GRADIENT_COLOR = 0x66FF88;
    public static final int GLITCH_COLOR = 0xFF66FF;
    public static final int PULSE_COLOR = 0xFF6600;
    public static final int NEON_COLOR = 0x88FF88;
    public static final int TYPEWRITER_COLOR = 0x88FFFF;

    /**
     * JADE_COLOR is not a placeholder; it is the plain JADE entry of the transport table, while
     * JADE's placeholder is BREATH_COLOR.
     */
    public static final int JADE_COLOR = 0x32FF33;
    public static final int BREATH_COLOR = 0x33FF33;
    public static final int SPECTRAL_BREATH_COLOR = 0x34FF33;
    public static final int STARFIELD_COLOR = 0xFF9944;

    public static final int ENDER_COLOR = 0xAA00FF;

    public static final int WIND_COLOR = 0x62E38A;

    /**
     * NIHIL, NIHIL_LORE, FLAWLESS and GOLDEN get no format code in the registry, so resolveCode
     * never yields them.
     */
    public static final int NIHIL_COLOR = 0xD8D9DA;

    public static final int NIHIL_LORE_COLOR = 0xCDD0D2;

    public static final int FLAWLESS_COLOR = 0xE6F4F8;

    public static final int GOLDEN_COLOR = 0xF2B830;

    private ModFontCodes() {
    }
}
