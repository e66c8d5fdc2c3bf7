// Stand-in for the Goety mod's com.Polarice3.Goety.utils.TotemFinder (other mod; only what this add-on uses).
package com.Polarice3.Goety.utils;

import com.Polarice3.Goety.api.items.magic.ITotem;
import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

public class TotemFinder {
    private static ItemStack find(Player player, Predicate<ItemStack> matches) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); ++i) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && matches.test(stack)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    public static ItemStack FindTotem(Player player) {
        return find(player, stack -> stack.m_41720_() instanceof ITotem);
    }

    public static ItemStack findBag(Player player) {
        return find(player, stack -> stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null) instanceof FocusBagItemHandler);
    }
}
