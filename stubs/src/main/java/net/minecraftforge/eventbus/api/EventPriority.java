// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority (host type; only what the mod uses).
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first, LOWEST last. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
