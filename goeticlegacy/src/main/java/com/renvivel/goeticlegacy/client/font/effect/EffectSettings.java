package com.renvivel.goeticlegacy.client.font.effect;

/** Represents all customizable settings of an effect. */
public class EffectSettings {

    /** The code point this effect is assigned to. */
    public int codepoint;

    /** The glyph index this effect is assigned to. */
    public int index;

    /** Text X coordinate. */
    public float x;

    /** Text Y coordinate. */
    public float y;

    /** Red channel tint. */
    public float r = 1f;

    /** Green channel tint. */
    public float g = 1f;

    /** Blue channel tint. */
    public float b = 1f;

    /** Alpha channel tint. */
    public float a = 1f;

    /**
     * Position starts at 0 and every tint channel at 1, so a fresh instance draws the glyph
     * untinted at the origin.
     */
    public EffectSettings(final int codepoint, final int index) {
        this.codepoint = codepoint;
        this.index = index;
    }

    /**
     * Returns an independent instance with the same codepoint, index, position and tint, so the
     * copy can be edited without changing this one.
     */
    public EffectSettings copy() {
        final EffectSettings settings = new EffectSettings(this.codepoint, this.index);
        settings.x = this.x;
        settings.y = this.y;
        settings.r = this.r;
        settings.g = this.g;
        settings.b = this.b;
        settings.a = this.a;
        return settings;
    }
}
