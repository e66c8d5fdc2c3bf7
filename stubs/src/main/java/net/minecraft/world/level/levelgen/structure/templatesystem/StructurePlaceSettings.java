// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
