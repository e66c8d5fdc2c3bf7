// Stand-in for net.minecraft.server.level.WorldGenRegion (host/library type; only what the mod uses).
package net.minecraft.server.level;

public class WorldGenRegion {
}
