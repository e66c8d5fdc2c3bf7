// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration {
}
