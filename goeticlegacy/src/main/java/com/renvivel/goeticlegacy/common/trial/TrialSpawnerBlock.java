/*
 * Defines the trial spawner block, whose state holds a facing and a flag recording whether it has
 * been mirrored. Each placed block gets a TrialSpawnerBlockEntity, which is ticked only on the
 * server. Right-clicking can start a trial through TrialSavedData when the entity's parsed
 * definition uses the "interact" trigger. Replacing the block with a different block removes its
 * entry from that saved data.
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

    public TrialSpawnerBlock() {
        // Copies another block's properties, then sets strength 5, turns off occlusion and stops
        // pistons from pushing the block.
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50085_).m_60978_(5.0F).m_60955_()
                .m_278166_(PushReaction.BLOCK));
        // The default state faces south and is not mirrored.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(MIRRORED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, MIRRORED);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring flips the facing and toggles MIRRORED, so mirroring twice restores the
        // original flag. Mirror.NONE returns the state unchanged.
        return mirror == Mirror.NONE ? state : state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING))).m_61122_(MIRRORED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrialSpawnerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker. On the server, a ticker is returned only when the requested
        // type is the registered trial spawner type.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.TRIAL_SPAWNER.get(),
                TrialSpawnerBlockEntity::tick);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                 BlockHitResult hit) {
        // When the player holds the trial tool, the block passes, leaving the click to other
        // handling.
        if (TrialTool.tool(player.m_21120_(hand))) {
            return InteractionResult.PASS;
        }
        if (player.m_5833_() || !(level.m_7702_(pos) instanceof TrialSpawnerBlockEntity core)) {
            return InteractionResult.PASS;
        }
        // Only the server starts trials, and only for a parsed definition whose trigger type is
        // "interact". The message returned by start is shown to the player above the hotbar.
        if (level instanceof ServerLevel serverLevel && core.definition() != null
                && core.definition().trigger.type().equals("interact")) {
            player.m_5661_(Component.m_237113_(
                    TrialSavedData.get(serverLevel).start(core, player, hand, false)), true);
        }
        // Returns a success result even when no trial started, so any click that gets this far
        // counts as handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes, not on a plain state change such as a new
        // facing, so rotating keeps the trial's saved entry.
        if (!oldState.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel) {
            TrialSavedData.get(serverLevel).remove(serverLevel, pos);
        }
        super.m_6810_(oldState, level, pos, newState, movedByPiston);
    }
}
