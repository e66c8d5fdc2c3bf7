// Stand-in for net.minecraftforge.client.event.MovementInputUpdateEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent {
}
