/*
 * Maps an ItemStack to its item's registry id, which every id comparison in the query helpers
 * relies on.
 */
package com.renvivel.goeticlegacy.utils.query;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

class RegistryUtils {
    static ResourceLocation getId(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }
}
