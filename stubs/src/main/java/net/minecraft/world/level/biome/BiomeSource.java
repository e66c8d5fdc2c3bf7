// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (host type; only what the mod uses).
package net.minecraft.world.level.biome;

/** Decides the biomes of a world; the stand-in generates no terrain and so chooses none. */
public class BiomeSource {
}
