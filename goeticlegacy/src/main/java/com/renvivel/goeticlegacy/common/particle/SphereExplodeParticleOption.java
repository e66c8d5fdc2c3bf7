package com.renvivel.goeticlegacy.common.particle;

import com.mojang.serialization.Codec;
import com.renvivel.goeticlegacy.registries.ModParticles;

import net.minecraft.core.particles.ParticleType;

/**
 * An expanding sphere: colour channels in 0..1, the size it reaches and the speed added to its
 * age each tick (SphereExplodeParticle has a fixed lifetime).
 */
public class SphereExplodeParticleOption extends ColorSizeParticleOption {
    public static final Codec<SphereExplodeParticleOption> CODEC = codec("size", "speed", SphereExplodeParticleOption::new);

    @SuppressWarnings("deprecation")
    public static final Deserializer<SphereExplodeParticleOption> DESERIALIZER = deserializer(SphereExplodeParticleOption::new);

    public SphereExplodeParticleOption(float red, float green, float blue, float size, int speed) {
        super(red, green, blue, size, speed);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ParticleType<SphereExplodeParticleOption> m_6012_() {
        return (ParticleType) ModParticles.SPHERE_EXPLODE.get();
    }

    public float getSize() {
        return size;
    }

    public int getSpeed() {
        return ticks;
    }
}
