// Stand-in for net.minecraft.core.particles.SimpleParticleType (host/library type; only what the mod uses).
package net.minecraft.core.particles;

public interface SimpleParticleType {
}
