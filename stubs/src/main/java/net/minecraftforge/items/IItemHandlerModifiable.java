// Stand-in for net.minecraftforge.items.IItemHandlerModifiable (host/library type; only what the mod uses).
package net.minecraftforge.items;

public interface IItemHandlerModifiable {
}
