// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * The settings of a flat world. The stand-in keeps its biome (read from the world's biome registry) and no layers
 * or structure overrides.
 */
public class FlatLevelGeneratorSettings {
    public static final Codec<FlatLevelGeneratorSettings> f_70347_ = RecordCodecBuilder.create(settings -> settings.group(
            Biome.CODEC.fieldOf("biome").forGetter(FlatLevelGeneratorSettings::getBiome))
            .apply(settings, biome -> new FlatLevelGeneratorSettings(Optional.empty(), biome)));

    private final Optional<HolderSet<StructureSet>> structureOverrides;
    private final Holder<Biome> biome;

    public FlatLevelGeneratorSettings(Optional<HolderSet<StructureSet>> structureOverrides, Holder<Biome> biome) {
        this.structureOverrides = structureOverrides;
        this.biome = biome;
    }

    public Optional<HolderSet<StructureSet>> m_209810_() {
        return structureOverrides;
    }

    /** The one biome of the flat world. */
    public Holder<Biome> getBiome() {
        return biome;
    }
}
