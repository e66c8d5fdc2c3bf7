/*
 * An EPIC-rarity Curios item built with m_41487_(1). It can be equipped by using it, and its
 * tooltip is two fixed translation keys.
 */
package com.renvivel.goeticlegacy.common.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class DreamSakuraItem extends Item implements ICurioItem {
    public DreamSakuraItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * Returns true for every slot context and stack, with no condition.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
	
	/**
	 * Does not call the parent, and never reads the stack, the level or the flag.
	 */
	@Override
	public void m_7373_(ItemStack itemStack, @Nullable Level level, List<Component> components, TooltipFlag tooltipFlag) {
		components.add(Component.m_237115_("tooltip.goeticlegacy.dream_sakura.line1"));
        components.add(Component.m_237115_("tooltip.goeticlegacy.dream_sakura.line2"));
	}
}
