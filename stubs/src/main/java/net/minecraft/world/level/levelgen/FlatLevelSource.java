// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource (host type; only what the mod uses).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** A generator for flat worlds, built from its flat settings. */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new BiomeSource());
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings m_64191_() {
        return settings;
    }
}
