// Stand-in for net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
}
