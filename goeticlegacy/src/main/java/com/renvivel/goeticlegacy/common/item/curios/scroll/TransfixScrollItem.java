/*
 * An epic-rarity curio that can be equipped only in the non-cosmetic "goeticlegacy_scroll" slot,
 * which is the slot the scroll effects query.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class TransfixScrollItem extends Item implements ICurioItem {
   public TransfixScrollItem() {
      super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
   }

   public boolean canEquip(SlotContext slotContext, ItemStack stack) {
      return "goeticlegacy_scroll".equals(slotContext.identifier()) && !slotContext.cosmetic();
   }
}
