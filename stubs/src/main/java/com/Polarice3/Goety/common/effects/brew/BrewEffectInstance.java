// Stand-in for the Goety mod's com.Polarice3.Goety.common.effects.brew.BrewEffectInstance (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.effects.brew;

public class BrewEffectInstance {
    private final BrewEffect effect;
    private final int duration;
    private final int amplifier;

    public BrewEffectInstance(BrewEffect effect) {
        this(effect, 0, 0);
    }

    public BrewEffectInstance(BrewEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public BrewEffectInstance(BrewEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public BrewEffectInstance(BrewEffectInstance other) {
        this(other.effect, other.duration, other.amplifier);
    }

    public BrewEffect getEffect() {
        return this.effect;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getAmplifier() {
        return this.amplifier;
    }
}
