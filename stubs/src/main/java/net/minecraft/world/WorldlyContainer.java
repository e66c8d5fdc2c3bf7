// Stand-in for net.minecraft.world.WorldlyContainer (host/library type; only what the mod uses).
package net.minecraft.world;

public class WorldlyContainer {
}
