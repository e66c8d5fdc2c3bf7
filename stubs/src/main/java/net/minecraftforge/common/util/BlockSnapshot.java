// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot (host type; a block as it stood before a captured change).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState replaced;
    private final CompoundTag data;

    private BlockSnapshot(Level level, BlockPos pos, BlockState replaced, CompoundTag data) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = replaced;
        this.data = data;
    }

    /** The block at the position now, with its block entity's data. */
    public static BlockSnapshot create(Level level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        return new BlockSnapshot(level, pos, level.m_8055_(pos), entity == null ? null : entity.m_187482_());
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    /** Puts the block back as it stood, its block entity's data too (neighbours are not told). */
    public void restore() {
        level.m_7731_(pos, replaced, 2);
        BlockEntity entity = data == null ? null : level.m_7702_(pos);
        if (entity != null) entity.m_142466_(data);
    }
}
