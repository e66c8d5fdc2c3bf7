// Stand-in for net.minecraft.client.ParticleStatus (host/library type; only what the mod uses).
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
