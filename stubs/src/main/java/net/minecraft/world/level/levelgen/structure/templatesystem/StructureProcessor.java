// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/** Changes (or drops, by returning null) each block of a template as it is placed. */
public abstract class StructureProcessor {
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo rawInfo, StructureTemplate.StructureBlockInfo processedInfo,
            StructurePlaceSettings settings) {
        return processedInfo;
    }

    protected abstract StructureProcessorType<?> m_6953_();
}
