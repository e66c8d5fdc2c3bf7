// Stand-in for net.minecraftforge.items.IItemHandler (host/library type; only what the mod uses).
package net.minecraftforge.items;

public class IItemHandler {
}
