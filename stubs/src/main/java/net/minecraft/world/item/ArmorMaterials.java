// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials (host type; the vanilla armor materials behind the armor in Items).
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, new int[]{1, 2, 3, 1}, 15, 0.0F, 0.0F),
    CHAIN("chainmail", 15, new int[]{1, 4, 5, 2}, 12, 0.0F, 0.0F),
    IRON("iron", 15, new int[]{2, 5, 6, 2}, 9, 0.0F, 0.0F),
    GOLD("gold", 7, new int[]{1, 3, 5, 2}, 25, 0.0F, 0.0F),
    DIAMOND("diamond", 33, new int[]{3, 6, 8, 3}, 10, 2.0F, 0.0F),
    NETHERITE("netherite", 37, new int[]{3, 6, 8, 3}, 15, 3.0F, 0.1F);

    /** Base durability per armor type (boots, leggings, chestplate, helmet). */
    private static final int[] HEALTH = {13, 15, 16, 11};

    private final String name;
    private final int durabilityMultiplier;
    /** Defense per armor type (boots, leggings, chestplate, helmet). */
    private final int[] defense;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    private static int index(ArmorItem.Type type) {
        return switch (type) {
            case BOOTS -> 0;
            case LEGGINGS -> 1;
            case CHESTPLATE -> 2;
            case HELMET -> 3;
        };
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return HEALTH[index(type)] * this.durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return this.defense[index(type)];
    }

    @Override
    public int m_6646_() {
        return this.enchantmentValue;
    }

    /** No sounds in this stand-in. */
    @Override
    public SoundEvent m_7344_() {
        // The game returns each material's equip sound here.
        return null;
    }

    /** The stand-in keeps no repair materials for vanilla armor. */
    @Override
    public Ingredient m_6230_() {
        // The game gives each material its repair item, such as leather or iron ingots, so vanilla
        // armor here repairs only as far as Item's own check allows.
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        return this.name;
    }

    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }
}
