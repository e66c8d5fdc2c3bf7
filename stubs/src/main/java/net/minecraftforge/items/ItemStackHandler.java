// Stand-in for net.minecraftforge.items.ItemStackHandler (host/library type; only what the mod uses).
package net.minecraftforge.items;

public class ItemStackHandler {
}
