/*
 * Enchantment with three levels whose m_6081_ accepts only items implementing Goety's IWand. The
 * level formulas come out to 10, 20 and 30, each paired with a value 15 higher. It also returns
 * true from m_6591_ and from isAllowedOnBooks.
 */
package com.renvivel.goeticlegacy.content.enchantment;

import com.Polarice3.Goety.api.items.magic.IWand;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public class WandPowerEnchantment extends Enchantment {
    public WandPowerEnchantment() {
        super(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.VANISHABLE, new EquipmentSlot[0]);
    }

    public int m_6586_() {
        return 3;
    }

    public int m_6183_(int pEnchantmentLevel) {
        // Levels 1, 2 and 3 give 10, 20 and 30.
        return 10 + (pEnchantmentLevel - 1) * 10;
    }

    public int m_6175_(int pEnchantmentLevel) {
        // Always 15 above the per-level value, so 25, 35 and 45.
        return this.m_6183_(pEnchantmentLevel) + 15;
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        // Returns true for any stack, unlike m_6081_, which accepts only IWand items.
        return true;
    }

    /**
     * 仅作为宝藏附魔
     */
    public boolean m_6591_() {
        return true;
    }

    public boolean isAllowedOnBooks() {
        return true;
    }

    public boolean m_6081_(ItemStack pStack) {
        return pStack.m_41720_() instanceof IWand;
    }
}
