// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.IPersist (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items;

import net.minecraft.world.item.ItemStack;

public interface IPersist {
    default boolean isBroken(ItemStack stack) {
        return stack.m_41776_() > 0 && stack.m_41773_() >= stack.m_41776_() - 1;
    }

    default boolean isNotBroken(ItemStack stack) {
        return !this.isBroken(stack);
    }
}
