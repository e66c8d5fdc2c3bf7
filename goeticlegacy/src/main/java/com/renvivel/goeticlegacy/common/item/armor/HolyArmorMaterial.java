/*
 * Defines one shared armor material constant, HOLY, as an anonymous ArmorMaterial whose values are
 * all fixed in code rather than read from config. Durability and defense come from per-type
 * EnumMap tables built once at class initialization, and the other members return constants.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import java.util.EnumMap;

import net.minecraft.Util;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

public class HolyArmorMaterial {
    public static final ArmorMaterial HOLY = new ArmorMaterial() {
        // Each of the four ArmorItem.Type constants gets an entry, so the lookups below never meet
        // a missing key; for example, a chestplate maps to 800.
        private static final EnumMap<ArmorItem.Type, Integer> ARMOR_DURABILITY = Util.m_137469_(new EnumMap<>(ArmorItem.Type.class), (map) -> {
            map.put(ArmorItem.Type.BOOTS, 650);
            map.put(ArmorItem.Type.LEGGINGS, 750);
            map.put(ArmorItem.Type.CHESTPLATE, 800);
            map.put(ArmorItem.Type.HELMET, 550);
        });
        private static final EnumMap<ArmorItem.Type, Integer> DEFENSE = Util.m_137469_(new EnumMap<>(ArmorItem.Type.class), (map) -> {
            map.put(ArmorItem.Type.BOOTS, 3);
            map.put(ArmorItem.Type.LEGGINGS, 6);
            map.put(ArmorItem.Type.CHESTPLATE, 8);
            map.put(ArmorItem.Type.HELMET, 3);
        });

        public String m_6082_() {
            return "goeticlegacy:holy";
        }

        public int m_266425_(ArmorItem.Type type) {
            // The Integer is unboxed on return, so a type absent from the table would throw a
            // NullPointerException rather than yield zero.
            return ARMOR_DURABILITY.get(type);
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return DEFENSE.get(type);
        }

        public int m_6646_() {
            return 25;
        }

        public SoundEvent m_7344_() {
            return SoundEvents.f_11673_;
        }

        public Ingredient m_6230_() {
            return Ingredient.m_43929_(new ItemLike[]{Items.f_42415_});
        }

        @Override
        public float m_6651_() {
            return 3.0F;
        }

        public float m_6649_() {
            return 0.4F;
        }
    };
}
