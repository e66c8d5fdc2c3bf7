// Stand-in for net.minecraft.client.particle.Particle (host/library type; only what the mod uses).
package net.minecraft.client.particle;

public class Particle {
}
