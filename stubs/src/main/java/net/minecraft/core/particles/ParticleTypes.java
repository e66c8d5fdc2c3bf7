// Stand-in for net.minecraft.core.particles.ParticleTypes (host/library type; only what the mod uses).
package net.minecraft.core.particles;

public class ParticleTypes {
}
