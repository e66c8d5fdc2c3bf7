/*
 * When the ritual finishes, it takes one item from altar slot 0, or from the activation item if
 * nothing comes out of the slot. If that item is a GoldenCardItem, its reversed flag is inverted.
 * The result goes back into slot 0, and any part that does not fit is dropped above the altar.
 * Finally it calls the altar's two update hooks.
 */
package com.renvivel.goeticlegacy.common.cards;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.Polarice3.Goety.common.crafting.RitualRecipe;
import com.Polarice3.Goety.common.ritual.Ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

/**
 * Ritual that flips the orientation of a Golden Card taken from the altar slot (or from the
 * activation item when the slot is empty) and puts it back into the altar, dropping whatever
 * does not fit.
 */
public final class GoldenCardFlipRitual extends Ritual {

    public GoldenCardFlipRitual(RitualRecipe recipe) {
        super(recipe);
    }

    @Override
    public void finish(Level world, BlockPos blockPos, DarkAltarBlockEntity tileEntity, Player castingPlayer,
                       ItemStack activationItem) {
        // The base ritual's finish runs before the slot is read.
        super.finish(world, blockPos, tileEntity, castingPlayer, activationItem);

        // A missing handler is tolerated: nothing is extracted, and the card is later dropped
        // instead of inserted.
        IItemHandler invHandler = tileEntity.itemStackHandler.orElse(null);
        ItemStack sourceCard = invHandler != null ? invHandler.extractItem(0, 1, false) : ItemStack.f_41583_;
        ItemStack newCard;
        if (!sourceCard.m_41619_()) {
            newCard = sourceCard.m_255036_(1);
        } else {
            // The slot gave nothing, so the card is built from the activation item, which then
            // gives up one unit.
            newCard = activationItem.m_255036_(1);
            activationItem.m_41774_(1);
        }

        // Items that are not cards pass through unflipped, but they are still reinserted or
        // dropped.
        if (newCard.m_41720_() instanceof GoldenCardItem) {
            GoldenCardItem.setReversed(newCard, !GoldenCardItem.isReversed(newCard));
        }
        newCard.m_41678_(world, castingPlayer, 1);

        // insertItem returns the part that did not fit. With no handler, the whole card counts as
        // leftover.
        ItemStack leftover = invHandler != null ? invHandler.insertItem(0, newCard, false) : newCard;
        if (!leftover.m_41619_()) {
            // The drop lands at the block's centre, one block up. For example, pos (10, 64, -3)
            // drops at (10.5, 65.0, -2.5).
            Containers.m_18992_(world,
                    blockPos.m_123341_() + 0.5D, blockPos.m_123342_() + 1.0D, blockPos.m_123343_() + 0.5D, leftover);
        }

        tileEntity.m_6596_();
        tileEntity.markNetworkDirty();
    }
}
