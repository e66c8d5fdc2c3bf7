/*
 * Enchantment with three levels that can only go on items RobeUtils.isRobe accepts, and that is
 * also allowed on books. The level formulas come out to 5, 16 and 27, each paired with a value 15
 * higher. No equipment slots are passed to the superclass.
 */
package com.renvivel.goeticlegacy.content.enchantment;

import com.renvivel.goeticlegacy.utils.query.RobeUtils;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public class BulwarkEnchantment extends Enchantment {
    public BulwarkEnchantment() {
        super(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.VANISHABLE, new EquipmentSlot[0]);
    }

    public int m_6586_() {
        return 3;
    }

    public int m_6183_(int pEnchantmentLevel) {
        // Levels 1, 2 and 3 give 5, 16 and 27.
        return 5 + (pEnchantmentLevel - 1) * 11;
    }

    public int m_6175_(int pEnchantmentLevel) {
        // Always 15 above the per-level value, so 20, 31 and 42.
        return this.m_6183_(pEnchantmentLevel) + 15;
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        // Both this and m_6081_ rely on RobeUtils.isRobe, so which items count as robes is decided
        // there.
        return RobeUtils.isRobe(stack);
    }

    public boolean isAllowedOnBooks() {
        return true;
    }

    public boolean m_6081_(ItemStack pStack) {
        return RobeUtils.isRobe(pStack);
    }
}
