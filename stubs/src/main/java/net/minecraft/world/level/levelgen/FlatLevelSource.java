// Stand-in for net.minecraft.world.level.levelgen.FlatLevelSource (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen;

public class FlatLevelSource {
}
