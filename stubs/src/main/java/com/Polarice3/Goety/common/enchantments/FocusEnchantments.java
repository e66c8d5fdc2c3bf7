// Stand-in for the Goety mod's com.Polarice3.Goety.common.enchantments.FocusEnchantments (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.enchantments;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

/** An enchantment put on spell foci. */
public class FocusEnchantments extends Enchantment {
    private final int maxLevel;

    public FocusEnchantments(Enchantment.Rarity rarity, int maxLevel) {
        super(rarity, EnchantmentCategory.VANISHABLE, new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND});
        this.maxLevel = maxLevel;
    }

    @Override
    public int m_6586_() {
        return this.maxLevel;
    }
}
