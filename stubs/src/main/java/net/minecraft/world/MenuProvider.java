// Stand-in for Minecraft's net.minecraft.world.MenuProvider (host type; only what the mod uses).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

/** Implementers give the title and the menu under either name (SRG or readable); each name hands on to the other. */
public interface MenuProvider extends MenuConstructor {
    default Component m_5446_() {
        return getDisplayName();
    }

    default Component getDisplayName() {
        return m_5446_();
    }

    @Override
    default AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return createMenu(id, inventory, player);
    }

    default AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return m_7208_(id, inventory, player);
    }
}
