// Stand-in for net.minecraft.world.inventory.InventoryMenu (host/library type; only what the mod uses).
package net.minecraft.world.inventory;

public class InventoryMenu {
}
