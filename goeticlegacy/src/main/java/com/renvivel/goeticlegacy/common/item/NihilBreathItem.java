/*
 * Defines an item whose Properties are given 64 and Rarity.UNCOMMON, and whose tooltip hook
 * appends one lore line built from a fixed key.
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

public final class NihilBreathItem extends Item {
    public NihilBreathItem() {
        super(new Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Adds the same line whether level is null or not and whatever the flag is, so the lore
        // shows in every tooltip context.
        lines.add(Component.m_237115_("tooltip.goeticlegacy.nihil_breath.lore"));
    }
}
