// Stand-in for net.minecraft.world.item.TieredItem (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class TieredItem {
}
