/*
 * Returns the stack's INightCubeContent when stack.m_41619_() is false and m_41720_() implements
 * the interface; otherwise returns null, so callers must null-check.
 */
package com.renvivel.goeticlegacy.api.nightcube;

import net.minecraft.world.item.ItemStack;

public class NightCubeContentHelper {

    public static INightCubeContent get(ItemStack stack) {
        if (stack.m_41619_()) return null;
        if (stack.m_41720_() instanceof INightCubeContent content) {
            return content;
        }
        return null;
    }
}
