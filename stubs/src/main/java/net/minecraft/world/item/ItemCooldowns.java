// Stand-in for net.minecraft.world.item.ItemCooldowns (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class ItemCooldowns {
}
