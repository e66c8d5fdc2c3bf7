// Stand-in for the Goety mod's com.Polarice3.Goety.api.items.magic.ITotem (other mod; only what this add-on uses).
package com.Polarice3.Goety.api.items.magic;

import com.Polarice3.Goety.config.MainConfig;
import net.minecraft.world.item.ItemStack;

public interface ITotem {
    String SOULS_AMOUNT = "Souls";

    static int currentSouls(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41783_().m_128451_(SOULS_AMOUNT) : 0;
    }

    static void setSoulsAmount(ItemStack stack, int souls) {
        stack.m_41784_().m_128405_(SOULS_AMOUNT, Math.max(0, Math.min(souls, maximumSouls(stack))));
    }

    static int maximumSouls(ItemStack stack) {
        return MainConfig.MaxSouls.get();
    }
}
