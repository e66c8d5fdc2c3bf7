// Stand-in for net.minecraft.world.level.border.WorldBorder (host/library type; only what the mod uses).
package net.minecraft.world.level.border;

public class WorldBorder {
}
