// Stand-in for net.minecraft.core.particles.ParticleType (host/library type; only what the mod uses).
package net.minecraft.core.particles;

public class ParticleType<T> {
}
