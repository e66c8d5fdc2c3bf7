// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
