package com.renvivel.goeticlegacy.common.particle;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;

/**
 * A flat ring bursting outwards: colour channels in 0..1, the size it reaches and the speed
 * added to its age each tick, like SphereExplodeParticleOption.
 */
public class CircleExplodeParticleOption extends ColorSizeParticleOption {
    public static final Codec<CircleExplodeParticleOption> CODEC = codec("size", "speed", CircleExplodeParticleOption::new);

    @SuppressWarnings("deprecation")
    public static final Deserializer<CircleExplodeParticleOption> DESERIALIZER = deserializer(CircleExplodeParticleOption::new);

    public CircleExplodeParticleOption(float red, float green, float blue, float size, int speed) {
        super(red, green, blue, size, speed);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<CircleExplodeParticleOption> m_6012_() {
        return (ParticleType) ModParticles.CIRCLE_EXPLODE.get();
    }

    public float getSize() {
        return size;
    }

    public int getSpeed() {
        return ticks;
    }
}
