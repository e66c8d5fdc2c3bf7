/*
 * Holds the NIHIL armor material used by NihilArmorItem; durability is a fixed per-type table,
 * while defense, toughness and knockback resistance are read from Config on each call.
 * Enchantability, sound and repair ingredient are constants.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.Polarice3.Goety.common.items.ModItems;
import com.renvivel.goeticlegacy.Config;

import java.util.EnumMap;

import net.minecraft.Util;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public final class NihilArmorMaterial {
    /**
     * Private constructor: the class only carries the static constant and is never instantiated.
     */
    private NihilArmorMaterial() {
    }

    public static final ArmorMaterial NIHIL = new ArmorMaterial() {
        private static final EnumMap<ArmorItem.Type, Integer> DURABILITY =
                Util.m_137469_(new EnumMap<>(ArmorItem.Type.class), map -> {
                    // All four armor types are listed, so the unboxing lookup below never meets a
                    // missing key.
                    map.put(ArmorItem.Type.BOOTS, 1_040);
                    map.put(ArmorItem.Type.LEGGINGS, 1_200);
                    map.put(ArmorItem.Type.CHESTPLATE, 1_280);
                    map.put(ArmorItem.Type.HELMET, 880);
                });

        public String m_6082_() {
            return "goeticlegacy:nihil";
        }

        public int m_266425_(ArmorItem.Type type) {
            return DURABILITY.get(type);
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            // Each armor type selects its own config entry; the switch covers all four types, so
            // no default branch is needed.
            return Config.read(switch (type) {
                case HELMET -> Config.ITEMS.nihilArmor.armorHelmet;
                case CHESTPLATE -> Config.ITEMS.nihilArmor.armorChestplate;
                case LEGGINGS -> Config.ITEMS.nihilArmor.armorLeggings;
                case BOOTS -> Config.ITEMS.nihilArmor.armorBoots;
            });
        }

        public int m_6646_() {
            return 25;
        }

        public SoundEvent m_7344_() {
            return SoundEvents.f_11679_;
        }

        public Ingredient m_6230_() {
            return Ingredient.m_43929_(ModItems.DARK_ALLOY_INGOT.get());
        }

        @Override
        public float m_6651_() {
            // Config values are converted to float here; the knockback entry below is the same one
            // NihilArmorItem adds as an attribute modifier.
            return Config.read(Config.ITEMS.nihilArmor.toughnessPerPiece).floatValue();
        }

        @Override
        public float m_6649_() {
            return Config.read(Config.ITEMS.nihilArmor.knockbackResistancePerPiece).floatValue();
        }
    };
}
