// Stand-in for net.minecraftforge.items.ItemHandlerHelper (host/library type; only what the mod uses).
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
