// Stand-in for the vanilla enchantment classes behind Minecraft's Enchantments (host type; level cap and curse flag only).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

final class VanillaEnchantment extends Enchantment {
    private final int maxLevel;
    private final boolean curse;

    VanillaEnchantment(Rarity rarity, EnchantmentCategory category, int maxLevel, boolean curse, EquipmentSlot... slots) {
        super(rarity, category, slots);
        this.maxLevel = maxLevel;
        this.curse = curse;
    }

    @Override
    public int m_6586_() {
        return this.maxLevel;
    }

    @Override
    public boolean m_6589_() {
        return this.curse;
    }
}
