/*
 * Block item for a statue core. If a stack has StatueCoreSource under BlockEntityTag,
 * CorePortability.place handles the placement and the stack reports a maximum size of 1. Stacks
 * without it place and stack like any block item.
 */
package com.renvivel.goeticlegacy.common.item;

import com.renvivel.goeticlegacy.common.entity.statue.core.CorePortability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class StatueCoreBlockItem extends BlockItem {
    public StatueCoreBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        CompoundTag tag = context.m_43722_().m_41737_("BlockEntityTag");
        // Only the presence of the key is tested. What it holds is left to CorePortability.
        return tag != null && tag.m_128441_("StatueCoreSource")
                ? CorePortability.place(context)
                : super.m_40576_(context);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        return tag != null && tag.m_128441_("StatueCoreSource") ? 1 : super.getMaxStackSize(stack);
    }
}
