/*
 * Forbidden scroll curio item: it stacks to one and equips only into a non-cosmetic scroll slot,
 * where the effects class detects it to enlarge that slot.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class ForbiddenScrollItem extends Item implements ICurioItem {
    public ForbiddenScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean canEquip(final SlotContext context, final ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }
}
