// Stand-in for net.minecraft.client.gui.screens.inventory.MenuAccess (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

public interface MenuAccess<T> {
}
