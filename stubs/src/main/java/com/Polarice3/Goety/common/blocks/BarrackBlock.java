// Stand-in for a Goety barrack block (other mod; one plain barrack, at which an illager servant trains).
package com.Polarice3.Goety.common.blocks;

import com.Polarice3.Goety.common.blocks.entities.BarrackBlockEntity;
import com.Polarice3.Goety.common.blocks.entities.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BarrackBlock extends BaseEntityBlock {
    public BarrackBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BarrackBlockEntity(ModBlockEntities.BARRACK.get(), pos, state);
    }
}
