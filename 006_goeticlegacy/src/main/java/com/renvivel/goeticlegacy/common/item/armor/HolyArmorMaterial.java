/*
 * Defines one shared armor material as an anonymous ArmorMaterial. Two of its getters take an
 * ArmorItem.Type and look it up in per-slot EnumMaps. The rest return fixed constants: a
 * namespaced id, a vanilla sound event and an Ingredient built from one vanilla item.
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
        public String m_6082_() {
            return "goeticlegacy:holy";
        }

        // Unboxes the ARMOR_DURABILITY entry for the slot, so CHESTPLATE gives 800; a Type without
        // an entry would yield null and throw on unboxing.
        public int m_266425_(ArmorItem.Type pSlot) {
            return ARMOR_DURABILITY.get(pSlot);
        }

        public int m_7366_(ArmorItem.Type pSlot) {
            return DEFENSE.get(pSlot);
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

        public float m_6651_() {
            return 3.0F;
        }

        public float m_6649_() {
            return 0.4F;
        }

        // Filled once through Util.m_137469_, which receives the new map and a lambda that puts
        // one value per Type. DEFENSE below is built the same way, and its four values sum to 20
        // for a full set.
        private static final EnumMap<ArmorItem.Type, Integer> ARMOR_DURABILITY = (EnumMap) Util.m_137469_(
                new EnumMap(ArmorItem.Type.class), map -> {
                    map.put(ArmorItem.Type.BOOTS, 650);
                    map.put(ArmorItem.Type.LEGGINGS, 750);
                    map.put(ArmorItem.Type.CHESTPLATE, 800);
                    map.put(ArmorItem.Type.HELMET, 550);
                }
        );
        private static final EnumMap<ArmorItem.Type, Integer> DEFENSE = (EnumMap) Util.m_137469_(new EnumMap(ArmorItem.Type.class), map -> {
            map.put(ArmorItem.Type.BOOTS, 3);
            map.put(ArmorItem.Type.LEGGINGS, 6);
            map.put(ArmorItem.Type.CHESTPLATE, 8);
            map.put(ArmorItem.Type.HELMET, 3);
        });
    };
}
