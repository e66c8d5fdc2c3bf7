// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (host type; only what the mod uses).
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The fixed properties of a kind of dimension (only those the mod reads, plus its height range). */
public record DimensionType(boolean f_223549_, boolean f_63857_, int f_156647_, int f_156648_) {
    /** A dimension type as a data pack's dimension_type/<path>.json gives it (the fields the stand-in keeps). */
    public static final Codec<DimensionType> CODEC = RecordCodecBuilder.create(type -> type.group(
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::f_223549_),
            Codec.BOOL.fieldOf("ultrawarm").forGetter(DimensionType::f_63857_),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::f_156647_),
            Codec.INT.fieldOf("height").forGetter(DimensionType::f_156648_)).apply(type, DimensionType::new));
}
