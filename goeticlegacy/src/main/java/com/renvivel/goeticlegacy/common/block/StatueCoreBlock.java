/*
 * Implements a placeable core block whose StatueCoreBlockEntity records the placing player as
 * owner and is ticked only on the server. Interaction is limited to the owner and the main hand:
 * soul items go to CoreSoulSupply first, and an empty, non-sneaking hand toggles the core. Outside
 * creative, breaking is refused to non-owners and while CorePostService reports the core busy. A
 * core holding stock is extracted through CorePortability and then drops no loot. Replacing the
 * block with a different block invalidates the core's post-service state.
 */
package com.renvivel.goeticlegacy.common.block;

import com.renvivel.goeticlegacy.common.block.entity.StatueCoreBlockEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePortability;
import com.renvivel.goeticlegacy.common.entity.statue.core.CorePostService;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreSoulSupply;
import com.renvivel.goeticlegacy.registries.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/** Owner-bound core block whose block entity ticks on the server only. */
public final class StatueCoreBlock extends BaseEntityBlock {
    public StatueCoreBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_152589_)
                .m_60913_(3.5F, 6.0F)
                .m_60955_()
                .m_60999_()
                .m_278166_(PushReaction.BLOCK));
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new StatueCoreBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server, a ticker is returned only when the requested type
        // matches the registered statue core type.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.STATUE_CORE.get(),
                (lvl, pos, blockState, blockEntity) -> StatueCoreBlockEntity.tick(lvl, pos, blockState, blockEntity));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only a player placement on the server initializes the owner; other placers leave the
        // core uninitialized.
        if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof StatueCoreBlockEntity core) {
            core.initialize(player.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_5833_() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // A core without an owner fails the equals check, so no player can use it.
        if (!(level.m_7702_(pos) instanceof StatueCoreBlockEntity core) || !player.m_20148_().equals(core.owner())) return InteractionResult.PASS;
        // The client predicts success for an empty-handed sneak or an acceptable soul item.
        if (level.f_46443_ && (player.m_6144_() ? player.m_21205_().m_41619_()
                : CoreSoulSupply.acceptable(player.m_21205_().m_255036_(1), player.m_20148_()))) {
            return InteractionResult.SUCCESS;
        }
        if (level instanceof ServerLevel serverLevel) {
            var stored = CoreSoulSupply.use(core, serverLevel, player, hand);
            // Any result from the soul supply other than PASS is final, so a soul insertion never
            // also toggles the core.
            if (stored != InteractionResult.PASS) return stored;
        }
        // Sneaking, or holding anything, ends here, so toggling needs a non-sneaking owner with an
        // empty hand.
        if (player.m_6144_() || !player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        if (!level.f_46443_) {
            core.toggle();
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // Returning false keeps the block. Creative players skip this owner and busy check.
        if (level instanceof ServerLevel serverLevel && !player.m_150110_().f_35937_
                && level.m_7702_(pos) instanceof StatueCoreBlockEntity core
                && (!player.m_20148_().equals(core.owner()) || CorePostService.busy(core, serverLevel))) {
            return false;
        }
        // Creative players still go through extraction when the core holds stock.
        if (level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof StatueCoreBlockEntity core
                && CorePortability.hasStock(serverLevel, core)) {
            return CorePortability.extract(serverLevel, core, player, willHarvest);
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Matches the extraction rule, so a stocked core does not also drop its normal loot.
        if (params.m_287159_(LootContextParams.f_81462_)
                instanceof StatueCoreBlockEntity core && CorePortability.hasStock(params.m_287258_(), core)) {
            return List.of();
        }
        return super.m_49635_(state, params);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Invalidation runs only when the block itself changes, not on a state change within this
        // block, and it runs before the parent removal.
        if (!state.m_60713_(replacement.m_60734_()) && level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof StatueCoreBlockEntity core) {
            CorePostService.invalidate(core, serverLevel);
        }
        super.m_6810_(state, level, pos, replacement, moved);
    }
}
