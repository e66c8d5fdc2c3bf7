// Stand-in for net.minecraftforge.eventbus.api.EventPriority (host/library type; only what the mod uses).
package net.minecraftforge.eventbus.api;

public class EventPriority {
}
