// Stand-in for net.minecraft.world.level.biome.Biome (host/library type; only what the mod uses).
package net.minecraft.world.level.biome;

public class Biome {
}
