/*
 * Magic focus for SoaringSpell. Before delegating tooltip building to MagicFocus, it resets
 * soulCost to the spell's defaultSoulCost.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.common.items.magic.MagicFocus;
import com.renvivel.goeticlegacy.common.spell.SoaringSpell;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class SoaringFocus extends MagicFocus {
    public SoaringFocus() {
        super(new SoaringSpell());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        // Runs on every tooltip build, ahead of the superclass call, so that call sees the default
        // cost.
        this.soulCost = this.spell.defaultSoulCost();
        super.m_7373_(stack, worldIn, tooltip, flagIn);
    }
}
