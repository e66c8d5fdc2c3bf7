package com.renvivel.goeticlegacy.common.prefab.block;

import com.renvivel.goeticlegacy.common.prefab.menu.ConstructionMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The void shaping staff set down on a block (sneak-use of the staff on a block). It works as the
 * owner's construction workbench: using it opens the construction menu. Breaking it gives back
 * the staff and the design it holds.
 */
public final class PlacedShapingStaffBlock extends BaseEntityBlock {
    private static final VoxelShape SHAPE = m_49796_(6.0D, 0.0D, 6.0D, 10.0D, 16.0D, 10.0D);

    public PlacedShapingStaffBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(1.5F, 6.0F)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK));
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new PlacedShapingStaffBlockEntity(pos, state); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The stack is the staff the player set down; the owner is only recorded on the server.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof PlacedShapingStaffBlockEntity staff) {
            staff.place(player.m_20148_(), stack);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the owner works at the staff; everyone else's click passes through.
        if (player.m_5833_() || hand != InteractionHand.MAIN_HAND
                || !(level.m_7702_(pos) instanceof PlacedShapingStaffBlockEntity staff)
                || !player.m_20148_().equals(staff.owner)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ConstructionMenu.open(serverPlayer, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // When the block itself goes away (not a state change), the staff and its design drop.
        if (!state.m_60713_(replacement.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof PlacedShapingStaffBlockEntity staff) {
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), staff.staff);
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), staff.design);
        }
        super.m_6810_(state, level, pos, replacement, moved);
    }
}
