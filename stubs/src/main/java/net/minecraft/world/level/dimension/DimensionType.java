// Stand-in for net.minecraft.world.level.dimension.DimensionType (host/library type; only what the mod uses).
package net.minecraft.world.level.dimension;

public class DimensionType {
}
