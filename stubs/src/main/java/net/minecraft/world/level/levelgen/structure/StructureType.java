// Stand-in for net.minecraft.world.level.levelgen.structure.StructureType (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

public class StructureType<T> {
}
