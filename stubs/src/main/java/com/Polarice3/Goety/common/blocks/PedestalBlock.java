// Stand-in for the Goety mod's com.Polarice3.Goety.common.blocks.PedestalBlock (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.blocks;

import com.Polarice3.Goety.common.blocks.entities.ModBlockEntities;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.items.ItemStackHandler;

/** The pedestal that holds a ritual's offering for the Dark Altar. */
public class PedestalBlock extends BaseEntityBlock {
    public PedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PedestalBlockEntity(ModBlockEntities.PEDESTAL.get(), pos, state);
    }

    /**
     * A player's use on the server: one of the held item goes onto the empty pedestal, or an empty hand takes
     * the pedestal's item back (the pedestal's inventory marks it for a network update).
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_ || !(level.m_7702_(pos) instanceof PedestalBlockEntity pedestal)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.m_21120_(hand);
        ItemStackHandler handler = pedestal.itemStackHandler.orElseThrow();
        ItemStack offering = handler.getStackInSlot(0);
        if (offering.m_41619_() && !held.m_41619_()) {
            handler.setStackInSlot(0, held.m_41620_(1));
        } else if (!offering.m_41619_() && held.m_41619_()) {
            player.m_21008_(hand, handler.extractItem(0, offering.m_41613_(), false));
        } else {
            return InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }
}
