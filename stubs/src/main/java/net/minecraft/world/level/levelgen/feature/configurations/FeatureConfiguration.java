// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.feature.configurations;

/** The settings a feature is configured with. */
public interface FeatureConfiguration {
}
