// Stand-in for net.minecraft.core.particles.DustParticleOptions (host/library type; only what the mod uses).
package net.minecraft.core.particles;

public class DustParticleOptions {
}
