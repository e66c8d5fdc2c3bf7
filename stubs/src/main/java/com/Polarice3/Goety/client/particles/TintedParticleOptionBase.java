// Stand-in for no Goety type: a helper with the colour channels that the Goety particle option stand-ins carry first.
package com.Polarice3.Goety.client.particles;

import net.minecraft.core.particles.ParticleOptions;

/** Colour channels and their getters; the subclasses add their own fields after them. */
public abstract class TintedParticleOptionBase implements ParticleOptions {
    protected final float red;
    protected final float green;
    protected final float blue;

    protected TintedParticleOptionBase(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public float red() {
        return this.red;
    }

    public float green() {
        return this.green;
    }

    public float blue() {
        return this.blue;
    }
}
