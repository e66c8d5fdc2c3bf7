// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.entities.RitualBlockEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RitualBlockEntity extends BlockEntity {
    private int networkRevision;

    public RitualBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Marks the block entity changed and due to be sent to clients again. */
    public void markNetworkDirty() {
        ++this.networkRevision;
        this.m_6596_();
    }

    public int getNetworkRevision() {
        return this.networkRevision;
    }
}
