/*
 * Defines a small block with a horizontal facing, backed by VoidBottleBlockEntity, with one fixed
 * shape and an animated entity render shape. Its facing is set at placement from the placement
 * context. It may only stand where the block below supports it, and a neighbour update from below
 * that finds no support replaces it.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.VoidBottleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VoidBottleBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * A fixed 6.4 by 11.2 by 6.4 box, centred horizontally from 4.8 to 11.2, used for every state
     * whatever the facing.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4.8, 0.0, 4.8, 11.2, 11.2, 11.2);

    public VoidBottleBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(0.1f, 0.1f)
                .m_60918_(SoundType.f_56744_)
                .m_60955_());
        // The default state faces NORTH; FACING also has to be added in the state definition below
        // for this value to be settable.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape serves all facings because the box is symmetric about the centre
        // horizontally.
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VoidBottleBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every use reports SUCCESS without changing any state.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Support is checked on the position below, against its Direction.UP face, through the
        // static Block helper.
        return Block.m_49863_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the DOWN side re-checks support. If that check fails, the block is
        // replaced by Blocks.f_50016_'s default state; otherwise the parent handles the update.
        return side == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, side, neighbor, level, pos, neighborPos);
    }
}
