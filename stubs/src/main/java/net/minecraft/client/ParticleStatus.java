// Stand-in for net.minecraft.client.ParticleStatus (host/library type; only what the mod uses).
package net.minecraft.client;

public class ParticleStatus {
}
