// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver (host type; only what the mod uses).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    /** The biome for the quart (4x4x4 cell) at the given quart coordinates. */
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
