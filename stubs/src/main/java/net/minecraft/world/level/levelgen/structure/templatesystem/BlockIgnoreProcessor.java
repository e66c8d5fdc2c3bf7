// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

/** Leaves out the template blocks of the listed kinds. */
public class BlockIgnoreProcessor extends StructureProcessor {
    /** Ignores structure blocks; the stand-in host has none among its blocks, so the list is empty. */
    public static final BlockIgnoreProcessor f_74046_ = new BlockIgnoreProcessor(List.of());

    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = toIgnore;
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo rawInfo, StructureTemplate.StructureBlockInfo processedInfo,
            StructurePlaceSettings settings) {
        return toIgnore.contains(processedInfo.f_74676_().m_60734_()) ? null : processedInfo;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return null;
    }
}
