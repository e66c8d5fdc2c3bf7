// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (host type; only what the mod uses).
package net.minecraft.world.level.dimension;

/** The fixed properties of a kind of dimension (only those the mod reads, plus its height range). */
public record DimensionType(boolean f_223549_, boolean f_63857_, int f_156647_, int f_156648_) {
}
