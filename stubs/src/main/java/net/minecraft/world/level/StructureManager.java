// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (host type; only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A level's access to its structures. */
public class StructureManager {
    private final LevelAccessor level;
    private final boolean generateStructures;

    public StructureManager(LevelAccessor level, boolean generateStructures) {
        this.level = level;
        this.generateStructures = generateStructures;
    }

    public boolean m_220467_() {
        return generateStructures;
    }

    public void m_220484_(StructureStart start) {
        start.m_73607_();
    }
}
