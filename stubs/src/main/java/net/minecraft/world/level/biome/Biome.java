// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (host type; only what the mod uses).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public class Biome {
    /** A biome as its data file gives it (worldgen/biome/<path>.json): the stand-in keeps its "effects". */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(biome -> biome.group(
            BiomeSpecialEffects.CODEC.fieldOf("effects").forGetter(Biome::m_47557_)).apply(biome, Biome::new));
    /** A biome named by its id, as other data (a flat world's settings) refers to one of the biome registry. */
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.f_256952_);

    private final BiomeSpecialEffects specialEffects;

    public Biome(BiomeSpecialEffects specialEffects) {
        this.specialEffects = specialEffects;
    }

    public BiomeSpecialEffects m_47557_() {
        return specialEffects;
    }
}
