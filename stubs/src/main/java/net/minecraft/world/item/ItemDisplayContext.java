// Stand-in for net.minecraft.world.item.ItemDisplayContext (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class ItemDisplayContext {
}
