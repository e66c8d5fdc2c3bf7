// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessor {
}
