// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    public static class StructureBlockInfo {
    }
}
