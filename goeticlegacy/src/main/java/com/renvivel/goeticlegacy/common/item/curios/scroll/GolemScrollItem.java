/*
 * Curio item for the non-cosmetic "goeticlegacy_scroll" slot. Its tooltip appends the flat armor
 * and toughness bonuses, read from the constants GolemScrollEffects applies, so the shown and
 * granted amounts stay equal.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class GolemScrollItem extends Item implements ICurioItem {
    public GolemScrollItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // When the stack's HideFlags value has the bit with value 2 set, the incoming tooltip is
        // returned unchanged; e.g. HideFlags 6 has it set, HideFlags 1 does not.
        if (stack.m_41782_() && (stack.m_41783_().m_128451_("HideFlags") & 2) != 0) {
            return tooltips;
        }
        // Copies the incoming list so it is left unmodified, and adds a blank separator only when
        // it already has lines.
        ArrayList<Component> result = new ArrayList<>(tooltips);
        if (!result.isEmpty()) {
            result.add(Component.m_237119_());
        }
        result.add(Component.m_237115_("tooltip.goeticlegacy.servant_effects.header")
                .m_130940_(ChatFormatting.GOLD));
        // Each bonus line uses the plus-style modifier translation key with the constant formatted
        // by ItemStack.f_41584_.
        result.add(Component.m_237110_("attribute.modifier.plus.0",
                ItemStack.f_41584_.format(GolemScrollEffects.ARMOR_BONUS),
                Component.m_237115_("attribute.name.generic.armor"))
                .m_130940_(ChatFormatting.BLUE));
        result.add(Component.m_237110_("attribute.modifier.plus.0",
                ItemStack.f_41584_.format(GolemScrollEffects.TOUGHNESS_BONUS),
                Component.m_237115_("attribute.name.generic.armor_toughness"))
                .m_130940_(ChatFormatting.BLUE));
        return result;
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return "goeticlegacy_scroll".equals(context.identifier()) && !context.cosmetic();
    }
}
