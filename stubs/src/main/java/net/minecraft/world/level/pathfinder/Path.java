// Stand-in for net.minecraft.world.level.pathfinder.Path (host/library type; only what the mod uses).
package net.minecraft.world.level.pathfinder;

public class Path {
}
