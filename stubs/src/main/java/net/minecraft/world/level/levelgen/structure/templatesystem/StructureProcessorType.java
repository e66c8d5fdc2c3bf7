// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorType<T> {
}
