// Stand-in for Minecraft's net.minecraft.world.level.biome.FixedBiomeSource (host type; one biome everywhere).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome source of a single biome (a flat world's). */
public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}
