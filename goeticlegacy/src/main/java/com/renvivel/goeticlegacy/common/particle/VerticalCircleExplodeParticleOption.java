/*
 * Builds on ColorSizeParticleOption for its colour, size and tick fields. It gets its CODEC and
 * DESERIALIZER from that class's helpers, given its field names and its constructor.
 */
package com.renvivel.goeticlegacy.common.particle;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;

/**
 * An upright ring bursting outwards: colour channels in 0..1, its size and its life in ticks.
 */
public class VerticalCircleExplodeParticleOption extends ColorSizeParticleOption {
    /**
     * The tick value is named "life" in encoded data.
     */
    public static final Codec<VerticalCircleExplodeParticleOption> CODEC = codec("size", "life", VerticalCircleExplodeParticleOption::new);

    @SuppressWarnings("deprecation")
    public static final Deserializer<VerticalCircleExplodeParticleOption> DESERIALIZER = deserializer(VerticalCircleExplodeParticleOption::new);

    public VerticalCircleExplodeParticleOption(float red, float green, float blue, float size, int life) {
        super(red, green, blue, size, life);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<VerticalCircleExplodeParticleOption> m_6012_() {
        return (ParticleType) ModParticles.VERTICAL_CIRCLE_EXPLODE.get();
    }

    public float getSize() {
        return size;
    }

    public int getLife() {
        // The life is kept in the inherited ticks field.
        return ticks;
    }
}
