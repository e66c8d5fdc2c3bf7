package com.renvivel.goeticlegacy.common.item.nihiltools;

import com.Polarice3.Goety.common.items.ModItems;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The one tier shared by the nihil axe, pickaxe, shovel, hoe, scythe, sword and spear. Each item
 * adds its own damage and speed modifiers on top of the bonus given here. Mining level and speed
 * match the top vanilla tier; enchantability and the repair ingredient are those of the nihil
 * armor material.
 */
public enum NihilToolTier implements Tier {
    INSTANCE;

    @Override
    public int m_6609_() {
        return 2031;
    }

    @Override
    public float m_6624_() {
        return 9.0F;
    }

    @Override
    public float m_6631_() {
        return 4.0F;
    }

    @Override
    public int m_6604_() {
        return 4;
    }

    @Override
    public int m_6601_() {
        return 25;
    }

    @Override
    public Ingredient m_6282_() {
        return Ingredient.m_43929_(ModItems.DARK_ALLOY_INGOT.get());
    }
}
