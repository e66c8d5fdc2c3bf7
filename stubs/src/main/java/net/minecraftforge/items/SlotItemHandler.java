// Stand-in for net.minecraftforge.items.SlotItemHandler (host/library type; only what the mod uses).
package net.minecraftforge.items;

public class SlotItemHandler {
}
