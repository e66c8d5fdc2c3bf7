// Stand-in for net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen (host/library type; only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
    public static class ItemPickerMenu {
    }
}
