// Stand-in for net.minecraft.world.level.pathfinder.PathComputationType (host/library type; only what the mod uses).
package net.minecraft.world.level.pathfinder;

public class PathComputationType {
}
