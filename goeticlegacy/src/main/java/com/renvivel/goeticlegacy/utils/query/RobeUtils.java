/*
 * Decides whether a stack counts as a robe through a chain of fallback tests, returning true at
 * the first one that passes. The tests are: the goety:robes item tag, one fixed item id, a
 * class-name pattern with a SingleStackItem ancestor, and finally a check on m_142095_ and
 * m_41459_ together with an id path containing "robe".
 */
package com.renvivel.goeticlegacy.utils.query;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RobeUtils {
    public static final TagKey<Item> ROBES_TAG =
            TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goety", "robes"));

    public static boolean isRobe(ItemStack stack) {
        // A stack whose m_41619_ is true is rejected before any tag, id or class test runs.
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();

        // 1. 使用标签检查
        if (stack.m_204117_(ROBES_TAG)) {
            return true;
        }

        // 2. 特殊处理特定模组物品
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        if (id != null && id.toString().equals("goety_ladder:voidlight_robe")) {
            return true;
        }

        // 3. 根据类名（针对未添加标签的物品）
        String simpleName = item.getClass().getSimpleName();
        if (simpleName.endsWith("RobeItem") || simpleName.endsWith("CapeItem")) {
            // The superclass chain is matched by simple name, so a class named SingleStackItem in
            // any package counts. For example, a FooRobeItem extending SingleStackItem passes here
            // even without the tag.
            if (isSubclassOf(item.getClass(), "SingleStackItem")) {
                return true;
            }
        }

        // 4. 根据物品属性判断
        if (!item.m_142095_() && item.m_41459_() == 1 && id != null && id.m_135815_().contains("robe")) {
            // 最后的回退：不可堆叠且名称包含 "robe"
            return true;
        }

        return false;
    }

    private static boolean isSubclassOf(Class<?> clazz, String targetSimpleName) {
        // Checks the class itself first, then each superclass. The loop ends after Object, whose
        // getSuperclass returns null.
        while (clazz != null) {
            if (clazz.getSimpleName().equals(targetSimpleName)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }
}
