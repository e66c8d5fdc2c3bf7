/*
 * Defines a block whose properties copy those of Blocks.f_50375_ and are adjusted by further
 * builder calls. One of those calls passes m_60922_ a predicate that returns false for every
 * entity type. The block renders nothing (RenderShape.INVISIBLE), pistons cannot push it
 * (PushReaction.BLOCK), and m_7753_ returns 0 for every state and position.
 */
package com.renvivel.goeticlegacy.common.prefab.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public final class RetractPlaceholderBlock extends Block {
    public RetractPlaceholderBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50375_)
                .m_222994_()
                .m_60955_()
                .m_60910_()
                .m_60922_((BlockState state, BlockGetter level, BlockPos pos, EntityType<?> entityType) -> false));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }
}
