/*
 * A BushBlock with Blocks.f_50035_ properties that comes in a standing or a hanging form, chosen
 * by the constructor flag. Both forms widen m_6266_ with m_60804_. The standing form keeps the
 * superclass m_7898_, while the hanging form looks only at the block above.
 */
package com.renvivel.goeticlegacy.common.block.ruins;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RuinPlantBlock extends BushBlock {
    private final boolean hanging;

    public RuinPlantBlock(boolean hanging) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50035_));
        this.hanging = hanging;
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos position) {
        return state.m_60804_(level, position) || super.m_6266_(state, level, position);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
        if (!hanging) return super.m_7898_(state, world, pos);

        // Hanging plants attach to another of their kind or a sturdy face above.
        final BlockState above = world.m_8055_(pos.m_7494_());
        // Example: a hanging plant under another instance of this same block passes without
        // needing a sturdy face. This lets a column of them hang from one supporting block.
        return above.m_60713_(this) || above.m_60783_(world, pos.m_7494_(), Direction.DOWN);
    }
}
