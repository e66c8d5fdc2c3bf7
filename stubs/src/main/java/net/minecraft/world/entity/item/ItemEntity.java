// Stand-in for net.minecraft.world.entity.item.ItemEntity (host/library type; only what the mod uses).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
