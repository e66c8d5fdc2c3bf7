/*
 * Magic focus whose tooltip replaces the superclass's cost rows. m_7373_ returns early off the
 * client dist, records where the superclass output will start, lets the superclass append its rows
 * and then passes that range to refreshCostRows.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.magic.MagicFocus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class ConfiguredFocus extends MagicFocus {
    protected ConfiguredFocus(ISpell spell) {
        super(spell);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flagIn) {
        // The tooltip is only built on the client dist.
        if (!FMLEnvironment.dist.isClient()) return;
        // Rows present before the superclass call are left untouched, because the scan starts at
        // this index.
        int firstRow = list.size();
        super.m_7373_(stack, level, list, flagIn);
        refreshCostRows(list, firstRow, this.spell);
    }

    private static void refreshCostRows(List<Component> tooltip, int firstRow, ISpell spell) {
        // Rewrite the cost rows added by the super call with the spell's default soul cost.
        for (int i = firstRow; i < tooltip.size(); i++) {
            Component row = tooltip.get(i);
            if (row.m_214077_() instanceof TranslatableContents contents
                    && contents.m_237508_().equals(
                    "info.goety.focus.cost")) {
                // The replacement keeps the same key but has one argument, the spell's
                // defaultSoulCost as text, so a cost of 15 becomes "15" and any arguments the old
                // row had are dropped. The old row's m_7383_ value is reapplied through m_130948_.
                tooltip.set(i, Component.m_237110_(contents.m_237508_(),
                        Component.m_237113_(Integer.toString(
                                spell.defaultSoulCost()))).m_130948_(row.m_7383_()));
            }
        }
    }
}
