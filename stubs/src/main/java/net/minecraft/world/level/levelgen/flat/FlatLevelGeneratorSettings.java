// Stand-in for net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.flat;

public class FlatLevelGeneratorSettings {
}
