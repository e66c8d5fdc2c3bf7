// Stand-in for net.minecraft.world.level.biome.BiomeSpecialEffects (host/library type; only what the mod uses).
package net.minecraft.world.level.biome;

public class BiomeSpecialEffects {
}
