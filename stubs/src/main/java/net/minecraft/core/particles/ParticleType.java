// Stand-in for net.minecraft.core.particles.ParticleType (host/library type; only what the mod uses).
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final ParticleOptions.Deserializer<T> deserializer;

    protected ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
        this.overrideLimiter = overrideLimiter;
        this.deserializer = deserializer;
    }

    public boolean m_123742_() {
        return overrideLimiter;
    }

    public ParticleOptions.Deserializer<T> m_123743_() {
        return deserializer;
    }

    public abstract Codec<T> m_7652_();
}
