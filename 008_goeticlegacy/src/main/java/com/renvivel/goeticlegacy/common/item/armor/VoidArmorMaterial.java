/*
 * Holds the single ArmorMaterial used by the void armor, as a constant in a class that cannot be
 * instantiated. Per-type durability and defense come from two EnumMaps filled for all four armor
 * types, and the remaining methods return fixed values.
 */
package com.renvivel.goeticlegacy.common.item.armor;

import com.Polarice3.Goety.common.items.ModItems;

import java.util.EnumMap;

import net.minecraft.Util;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

public final class VoidArmorMaterial {
    private VoidArmorMaterial() {
    }

    public static final ArmorMaterial VOID = new ArmorMaterial() {
        // All four types are put in, so the lookup in m_266425_ never gets null; a missing type
        // would make the unboxing there throw.
        private static final EnumMap<ArmorItem.Type, Integer> DURABILITY = Util.m_137469_(
                new EnumMap<>(ArmorItem.Type.class),
                map -> {
                    map.put(ArmorItem.Type.BOOTS, 1_040);
                    map.put(ArmorItem.Type.LEGGINGS, 1_200);
                    map.put(ArmorItem.Type.CHESTPLATE, 1_280);
                    map.put(ArmorItem.Type.HELMET, 880);
                }
        );

        // Filled for the same four types, so m_7366_ always finds a value to unbox.
        private static final EnumMap<ArmorItem.Type, Integer> DEFENSE = Util.m_137469_(
                new EnumMap<>(ArmorItem.Type.class),
                map -> {
                    map.put(ArmorItem.Type.BOOTS, 4);
                    map.put(ArmorItem.Type.LEGGINGS, 7);
                    map.put(ArmorItem.Type.CHESTPLATE, 9);
                    map.put(ArmorItem.Type.HELMET, 4);
                }
        );

        @Override
        public int m_266425_(ArmorItem.Type type) {
            return DURABILITY.get(type);
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return DEFENSE.get(type);
        }

        @Override
        public int m_6646_() {
            return 25;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11679_;
        }

        @Override
        public Ingredient m_6230_() {
            // Matches only Goety's DARK_ALLOY_INGOT, read from ModItems on each call.
            return Ingredient.m_43929_(new ItemLike[]{(ItemLike) ModItems.DARK_ALLOY_INGOT.get()});
        }

        @Override
        public String m_6082_() {
            // The name carries the goeticlegacy namespace prefix.
            return "goeticlegacy:void";
        }

        @Override
        public float m_6651_() {
            return 3.5F;
        }

        @Override
        public float m_6649_() {
            return 0.4F;
        }
    };
}
