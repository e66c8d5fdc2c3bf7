// Stand-in for net.minecraft.client.particle.ParticleProvider (host/library type; only what the mod uses).
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
