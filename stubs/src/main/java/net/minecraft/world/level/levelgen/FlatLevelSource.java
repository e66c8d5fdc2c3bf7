// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource (host type; only what the mod uses).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** A generator for flat worlds, built from its flat settings: its biome everywhere. */
public class FlatLevelSource extends ChunkGenerator {
    /** The generator type "minecraft:flat" of the chunk generator registry: its flat settings. */
    public static final Codec<FlatLevelSource> CODEC = Registry.m_122965_(BuiltInRegistries.f_256914_, new ResourceLocation("flat"),
            RecordCodecBuilder.create(flat -> flat.group(FlatLevelGeneratorSettings.f_70347_.fieldOf("settings")
                    .forGetter(FlatLevelSource::m_64191_)).apply(flat, FlatLevelSource::new)));

    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new FixedBiomeSource(settings.getBiome()));
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings m_64191_() {
        return settings;
    }
}
