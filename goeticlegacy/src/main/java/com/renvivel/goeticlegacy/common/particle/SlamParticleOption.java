/*
 * Builds on ColorSizeParticleOption for its colour, size and tick fields. It gets its CODEC and
 * DESERIALIZER from that class's helpers, by passing its own field names and its constructor.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;

/**
 * A ground slam ring: colour channels in 0..1, its size and its life in ticks.
 */
public class SlamParticleOption extends ColorSizeParticleOption {
    /**
     * The second name, "life", is the name the tick value takes in encoded data.
     */
    public static final Codec<SlamParticleOption> CODEC = codec("size", "life", SlamParticleOption::new);

    @SuppressWarnings("deprecation")
    public static final Deserializer<SlamParticleOption> DESERIALIZER = deserializer(SlamParticleOption::new);

    public SlamParticleOption(float red, float green, float blue, float size, int life) {
        super(red, green, blue, size, life);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<SlamParticleOption> m_6012_() {
        return (ParticleType) ModParticles.SLAM.get();
    }

    public float getSize() {
        return size;
    }

    public int getLife() {
        // The life is kept in the inherited ticks field.
        return ticks;
    }
}
