// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (host type; only what the mod uses).
package net.minecraft.world.level.biome;

/** Decides the biomes of a world: the biome of each quart, which a new chunk is filled from. */
public abstract class BiomeSource implements BiomeResolver {
}
