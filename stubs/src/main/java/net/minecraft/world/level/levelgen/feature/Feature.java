// Stand-in for net.minecraft.world.level.levelgen.feature.Feature (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
