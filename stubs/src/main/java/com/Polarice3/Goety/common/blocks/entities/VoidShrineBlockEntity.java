// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.entities.VoidShrineBlockEntity (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VoidShrineBlockEntity extends PedestalBlockEntity {
    public VoidShrineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
