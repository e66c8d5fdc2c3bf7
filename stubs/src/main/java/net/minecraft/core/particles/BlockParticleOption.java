// Stand-in for net.minecraft.core.particles.BlockParticleOption (host/library type; only what the mod uses).
package net.minecraft.core.particles;

public class BlockParticleOption {
}
