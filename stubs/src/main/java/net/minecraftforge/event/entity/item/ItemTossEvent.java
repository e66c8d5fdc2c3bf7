// Stand-in for net.minecraftforge.event.entity.item.ItemTossEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.item;

public class ItemTossEvent {
}
