package com.renvivel.goeticlegacy.common.particle;

import net.minecraft.core.particles.ParticleOptions;

/**
 * A particle option that starts with colour channels in 0..1; the subclasses add their own fields
 * and write, read and show them after the colour.
 */
public abstract class TintedParticleOption implements ParticleOptions {
    protected final float red;
    protected final float green;
    protected final float blue;

    protected TintedParticleOption(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }
}
