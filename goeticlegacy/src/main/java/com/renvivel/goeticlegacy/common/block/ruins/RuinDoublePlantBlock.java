/*
 * A DoublePlantBlock with Blocks.f_50360_ properties whose m_6266_ also accepts any state passing
 * m_60804_ at that position. Otherwise it falls back to the superclass rule. RuinPlantBlock widens
 * its own check the same way.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RuinDoublePlantBlock extends DoublePlantBlock {
    public RuinDoublePlantBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50360_));
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos position) {
        return state.m_60804_(level, position) || super.m_6266_(state, level, position);
    }
}
