// Stand-in for Minecraft's net.minecraft.world.item.Tiers (host type; the vanilla tool tiers the mod names).
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

/**
 * Wood, stone and gold are missing from Minecraft's tiers here, so values() and the ordinals
 * differ from the game's, where IRON is third rather than first.
 */
public enum Tiers implements Tier {
    IRON(2, 250, 6.0F, 2.0F, 14),
    DIAMOND(3, 1561, 8.0F, 3.0F, 10),
    NETHERITE(4, 2031, 9.0F, 4.0F, 15);

    private final int level;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;

    Tiers(int level, int uses, float speed, float damage, int enchantmentValue) {
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
    }

    @Override
    public int m_6609_() {
        return this.uses;
    }

    @Override
    public float m_6624_() {
        return this.speed;
    }

    @Override
    public float m_6631_() {
        return this.damage;
    }

    @Override
    public int m_6604_() {
        return this.level;
    }

    @Override
    public int m_6601_() {
        return this.enchantmentValue;
    }

    /** The stand-in keeps no repair materials for vanilla tiers. */
    @Override
    public Ingredient m_6282_() {
        return Ingredient.f_43901_;
    }
}
