// Stand-in for net.minecraftforge.event.ItemAttributeModifierEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class ItemAttributeModifierEvent {
}
