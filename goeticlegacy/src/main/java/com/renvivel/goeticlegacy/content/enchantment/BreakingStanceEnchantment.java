/*
 * Enchantment with three levels that can only go on Goety's MagicCrownItem. The level formulas
 * come out to 5, 13 and 21, each paired with a value 12 higher. No equipment slots are passed to
 * the superclass.
 */
package com.renvivel.goeticlegacy.content.enchantment;

import com.Polarice3.Goety.common.items.curios.MagicCrownItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public class BreakingStanceEnchantment extends Enchantment {
    public BreakingStanceEnchantment() {
        super(Rarity.UNCOMMON, EnchantmentCategory.VANISHABLE, new EquipmentSlot[0]);
    }

    public int m_6586_() {
        return 3;
    }

    public int m_6183_(int pEnchantmentLevel) {
        // Levels 1, 2 and 3 give 5, 13 and 21.
        return 5 + (pEnchantmentLevel - 1) * 8;
    }

    public int m_6175_(int pEnchantmentLevel) {
        // Always 12 above the per-level value, so levels 1 to 3 give 17, 25 and 33.
        return this.m_6183_(pEnchantmentLevel) + 12;
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        // Uses the same MagicCrownItem check as m_6081_, so the table and the other path accept
        // the same items.
        return stack.m_41720_() instanceof MagicCrownItem;
    }

    public boolean m_6081_(ItemStack pStack) {
        return pStack.m_41720_() instanceof MagicCrownItem;
    }
}
