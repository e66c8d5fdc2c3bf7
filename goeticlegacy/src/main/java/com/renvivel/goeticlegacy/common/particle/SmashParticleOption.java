/*
 * Builds on ColorSizeParticleOption for its colour, size and tick fields. Its CODEC and
 * DESERIALIZER come from that class's helpers, and a second constructor takes its colour from a
 * ColorUtil.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.Polarice3.Goety.utils.ColorUtil;
import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;

/**
 * A smash burst: colour channels in 0..1, its width and its lifespan in ticks.
 */
public class SmashParticleOption extends ColorSizeParticleOption {
    /**
     * The size is named "width" and the tick value "lifespan" in encoded data.
     */
    public static final Codec<SmashParticleOption> CODEC = codec("width", "lifespan", SmashParticleOption::new);

    @SuppressWarnings("deprecation")
    public static final Deserializer<SmashParticleOption> DESERIALIZER = deserializer(SmashParticleOption::new);

    public SmashParticleOption(float red, float green, float blue, float width, int lifespan) {
        super(red, green, blue, width, lifespan);
    }

    public SmashParticleOption(ColorUtil color, float width, int lifespan) {
        // Copies red, green and blue out of the ColorUtil, so the option does not keep the
        // ColorUtil itself.
        this(color.red(), color.green(), color.blue(), width, lifespan);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<SmashParticleOption> m_6012_() {
        return (ParticleType) ModParticles.SMASH.get();
    }

    public float getWidth() {
        // Width is stored in the inherited size field.
        return size;
    }

    public int getLifespan() {
        return ticks;
    }
}
