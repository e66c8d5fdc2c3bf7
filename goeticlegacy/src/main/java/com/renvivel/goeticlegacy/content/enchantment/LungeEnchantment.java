package com.renvivel.goeticlegacy.content.enchantment;

import com.renvivel.goeticlegacy.common.item.spear.AbstractSpearItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

/**
 * Spear enchantment read by SpearCombat when a spear attack is released: each level pushes the
 * wielder forward (and costs hunger and durability on a plain spear). Three levels.
 */
public class LungeEnchantment extends Enchantment {
    public LungeEnchantment() {
        super(Rarity.UNCOMMON, EnchantmentCategory.VANISHABLE, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
    }

    public int m_6586_() {
        return 3;
    }

    public int m_6183_(int pEnchantmentLevel) {
        return 5 + (pEnchantmentLevel - 1) * 8;
    }

    public int m_6175_(int pEnchantmentLevel) {
        return this.m_6183_(pEnchantmentLevel) + 25;
    }

    /**
     * Only spears take it, at the table and anywhere else.
     */
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return stack.m_41720_() instanceof AbstractSpearItem;
    }

    public boolean m_6081_(ItemStack pStack) {
        return pStack.m_41720_() instanceof AbstractSpearItem;
    }
}
