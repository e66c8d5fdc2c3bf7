// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a generator places, with the seed and noise it places them by. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long seed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long seed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.seed = seed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public static ChunkGeneratorStructureState m_255343_(RandomState randomState, long seed, BiomeSource biomeSource,
            Stream<Holder<StructureSet>> structureSets) {
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, structureSets.toList());
    }
}
