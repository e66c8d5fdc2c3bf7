// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSpecialEffects (host type; only what the mod uses).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;

/** The colours a biome is drawn with. */
public class BiomeSpecialEffects {
    /** The colours of a biome file's "effects" that the stand-in keeps. */
    public static final Codec<BiomeSpecialEffects> CODEC = RecordCodecBuilder.create(effects -> effects.group(
            Codec.INT.fieldOf("water_color").forGetter(BiomeSpecialEffects::m_47972_),
            Codec.INT.optionalFieldOf("foliage_color").forGetter(BiomeSpecialEffects::m_47981_),
            Codec.INT.optionalFieldOf("grass_color").forGetter(BiomeSpecialEffects::m_47984_)).apply(effects, BiomeSpecialEffects::new));

    private final int waterColor;
    private final Optional<Integer> foliageColorOverride;
    private final Optional<Integer> grassColorOverride;

    public BiomeSpecialEffects(int waterColor, Optional<Integer> foliageColorOverride, Optional<Integer> grassColorOverride) {
        this.waterColor = waterColor;
        this.foliageColorOverride = foliageColorOverride;
        this.grassColorOverride = grassColorOverride;
    }

    public int m_47972_() {
        return waterColor;
    }

    public Optional<Integer> m_47981_() {
        return foliageColorOverride;
    }

    public Optional<Integer> m_47984_() {
        return grassColorOverride;
    }
}
