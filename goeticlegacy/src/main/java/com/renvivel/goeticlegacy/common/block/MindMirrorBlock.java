/*
 * Defines a block configured once in its constructor, giving it a constant light level of 7 and a
 * spawn predicate that rejects every entity type. Four overrides return fixed values or compare
 * against a neighbour. None of them read the block state, so every state of this block behaves
 * alike.
 */
package com.renvivel.goeticlegacy.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class MindMirrorBlock extends Block {

    public MindMirrorBlock() {
        // The light function ignores its state argument, so each state emits 7.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283869_)
                .m_60955_() // no occlusion
                .m_60918_(SoundType.f_56744_)
                .m_278166_(PushReaction.NORMAL) // pushed normally by pistons
                .m_60913_(3.0f, 6.0f) // strength(hardness, resistance)
                .m_60953_(state -> 7) // light emission
                .m_60922_((BlockState blockState, BlockGetter blockGetter, BlockPos blockPos, EntityType<?> entityType) -> false) // mobs never spawn on it
        );
    }

    @Override
    public boolean m_7923_(BlockState blockState) {
        return true;
    }

    /**
     * Ignores the direction and answers with neighborState.m_60713_(this), a test of the
     * neighbouring state against this block.
     */
    @Override
    public boolean m_6104_(BlockState blockState, BlockState neighborState, Direction direction) {
        return neighborState.m_60713_(this);
    }

    /**
     * Constant, whatever the state, level or position.
     */
    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /**
     * Always true, regardless of state, level or position.
     */
    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
