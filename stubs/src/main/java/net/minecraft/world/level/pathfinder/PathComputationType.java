// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathComputationType (host type; only what the mod uses).
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
