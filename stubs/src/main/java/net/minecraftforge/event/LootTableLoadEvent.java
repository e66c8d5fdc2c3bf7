// Stand-in for net.minecraftforge.event.LootTableLoadEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class LootTableLoadEvent {
}
