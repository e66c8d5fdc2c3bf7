// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
