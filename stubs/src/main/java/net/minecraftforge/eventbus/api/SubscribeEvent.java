// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent (host/library type; only what the mod uses).
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
