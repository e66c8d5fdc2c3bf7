package com.renvivel.goeticlegacy.common.item;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.Tags;

/**
 * Tier of the pale steel spear. The spear replaces its main-hand attack modifiers with its own
 * map, so only durability, enchantability and repair come from here: steel works like iron and
 * repairs with anything in the iron ingot tag.
 */
public enum PaleSteelTier implements Tier {
    INSTANCE;

    @Override
    public int m_6609_() {
        return 250;
    }

    @Override
    public float m_6624_() {
        return 6.0F;
    }

    @Override
    public float m_6631_() {
        return 2.0F;
    }

    @Override
    public int m_6604_() {
        return 2;
    }

    @Override
    public int m_6601_() {
        return 14;
    }

    @Override
    public Ingredient m_6282_() {
        return Ingredient.m_204132_(Tags.Items.INGOTS_IRON);
    }
}
