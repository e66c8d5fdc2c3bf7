// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
