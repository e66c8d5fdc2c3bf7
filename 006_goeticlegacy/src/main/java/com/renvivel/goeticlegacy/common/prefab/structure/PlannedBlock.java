/*
 * Immutable record of one block to place: a non-negative source index, a world position, a state
 * and optional block-entity NBT. The NBT is copied when the record is built and again on every
 * read, so no caller can change the stored tag.
 */
package com.renvivel.goeticlegacy.common.prefab.structure;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public record PlannedBlock(int sourceIndex, BlockPos worldPos, BlockState state, @Nullable CompoundTag blockEntityNbt) {
    public PlannedBlock {
        if (sourceIndex < 0) throw new IllegalArgumentException("sourceIndex must be non-negative");
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(state, "state");
        blockEntityNbt = blockEntityNbt == null ? null : blockEntityNbt.m_6426_();
    }

    @Override
    public CompoundTag blockEntityNbt() { return blockEntityNbt == null ? null : blockEntityNbt.m_6426_(); }
}
