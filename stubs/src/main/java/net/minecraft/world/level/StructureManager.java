// Stand-in for net.minecraft.world.level.StructureManager (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class StructureManager {
}
