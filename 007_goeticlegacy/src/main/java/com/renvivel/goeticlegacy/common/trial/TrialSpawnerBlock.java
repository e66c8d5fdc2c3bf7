/*
 * Defines the trial spawner block, which stores a horizontal FACING and a MIRRORED flag that
 * TrialSpace uses to orient the design. It creates a TrialSpawnerBlockEntity and ticks it only on
 * the server. A right-click starts a trial when the design has an interact trigger. The saved
 * trial record is dropped when the block is replaced by another block.
 */
package com.renvivel.goeticlegacy.common.trial;

import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public final class TrialSpawnerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty MIRRORED = BooleanProperty.m_61465_("mirrored");
    /**
     * Defaults to SOUTH and unmirrored, the orientation in which TrialSpace leaves local
     * coordinates unchanged. PushReaction.BLOCK stops pistons from moving the block.
     */
    public TrialSpawnerBlock() { super(BlockBehaviour.Properties.m_60926_(Blocks.f_50085_).m_60978_(5.0F).m_278166_(PushReaction.BLOCK)); m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(MIRRORED, false)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, MIRRORED); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
    /**
     * A mirror flips the facing and toggles MIRRORED, so TrialSpace then negates local x.
     * Mirroring twice restores the original state, and Mirror.NONE leaves the state untouched.
     */
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return mirror == Mirror.NONE ? state : state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING))).m_61122_(MIRRORED); }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new TrialSpawnerBlockEntity(pos, state); }
    /**
     * No ticker is returned on the client side, so trial logic runs only on the server.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) { return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.TRIAL_SPAWNER.get(), (blockLevel, pos, blockState, core) -> TrialSpawnerBlockEntity.tick(blockLevel, pos, blockState, core)); }
    /**
     * Holding the trial tool passes the click on, so the tool's own handling runs instead of a
     * trial starting.
     */
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { if (TrialTool.tool(player.m_21120_(hand))) return InteractionResult.PASS;
        // Spectators fall through to PASS. Only a parsed design whose trigger type is exactly
        // interact starts a trial, and the returned text goes to the player's action bar. A
        // success result is returned on both sides even when nothing starts, so the click is
        // consumed.
        if (!(player.m_5833_()) && level.m_7702_(pos) instanceof TrialSpawnerBlockEntity core) { if (level instanceof ServerLevel server && core.definition() != null && core.definition().trigger.type().equals("interact")) player.m_5661_(Component.m_237113_(TrialSavedData.get(server).start(core, player, hand, false)), true); return InteractionResult.m_19078_(level.f_46443_); } return InteractionResult.PASS; }
    /**
     * Clears the saved trial state only on the server, and only when the block becomes a different
     * block. A plain state change such as a rotation does not clear it.
     */
    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) { if (!state.m_60713_(next.m_60734_()) && level instanceof ServerLevel server) TrialSavedData.get(server).remove(server, pos); super.m_6810_(state, level, pos, next, moving); }
}
