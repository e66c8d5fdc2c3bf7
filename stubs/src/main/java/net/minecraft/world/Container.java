// Stand-in for Minecraft's net.minecraft.world.Container (host type; only what the mod uses).
package net.minecraft.world;

import java.util.Set;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int m_6643_();

    default int getContainerSize() {
        return m_6643_();
    }

    boolean m_7983_();

    ItemStack m_8020_(int slot);

    ItemStack m_7407_(int slot, int amount);

    ItemStack m_8016_(int slot);

    void m_6836_(int slot, ItemStack stack);

    default int m_6893_() {
        return 64;
    }

    void m_6596_();

    boolean m_6542_(Player player);

    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    default boolean m_18949_(Set<Item> items) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (items.contains(stack.m_41720_()) && stack.m_41613_() > 0) return true;
        }
        return false;
    }

    default boolean hasAnyOf(Set<Item> items) {
        return m_18949_(items);
    }
}
