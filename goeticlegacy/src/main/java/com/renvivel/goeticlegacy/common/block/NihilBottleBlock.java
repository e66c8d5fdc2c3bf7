/*
 * A small bottle block with a horizontal FACING, backed by a NihilBottleBlockEntity and rendered
 * as an animated entity model. FACING comes from the placement context's direction. Every state
 * uses one fixed, centred outline, and the block needs a sturdy top face below it; when the block
 * below changes and that support is gone, the state is replaced. Its sound set keeps every
 * inherited slot except the third, which plays a mod shatter sound. Right-clicking returns SUCCESS
 * and does nothing else in this class.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.NihilBottleBlockEntity;
import com.renvivel.goeticlegacy.registries.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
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

public final class NihilBottleBlock extends BaseEntityBlock {
    /**
     * FACING reuses the shared horizontal property. m_7926_ registers it, and the constructor
     * defaults it to NORTH.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Spans 4.8 to 11.2 on x and z, a 6.4-wide square centred on 8, and rises from 0 to 11.2. It
     * is the same for every facing.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4.8, 0.0, 4.8, 11.2, 11.2, 11.2);
    private volatile SoundType nihilBottleSoundType;

    public NihilBottleBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(0.1F, 0.1F)
                .m_60918_(SoundType.f_56744_)
                .m_60955_());
        // FACING must already be added in m_7926_; otherwise it could not be set on the default
        // state here.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        SoundType sound = nihilBottleSoundType;
        if (sound == null) {
            // Only the third slot changes, to NIHIL_BOTTLE_SHATTER. The other six slots are copied
            // from the inherited glass-based set.
            SoundType glass = super.getSoundType(state, level, pos, entity);
            sound = new SoundType(
                    glass.m_56773_(),
                    glass.m_56774_(),
                    ModSounds.NIHIL_BOTTLE_SHATTER.get(),
                    glass.m_56776_(),
                    glass.m_56777_(),
                    glass.m_56778_(),
                    glass.m_56779_());
            nihilBottleSoundType = sound;
        }
        return sound;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The placed state is the default state with FACING set to m_122424_() of the context's
        // direction.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NihilBottleBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Always reports SUCCESS, and this method does nothing else.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The block can stay only where the block below presents a sturdy UP face.
        return Block.m_49863_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // The check runs only for updates from below. When support is gone, the block returns
        // Blocks.f_50016_'s default state instead of keeping its own.
        if (direction == Direction.DOWN && !m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
