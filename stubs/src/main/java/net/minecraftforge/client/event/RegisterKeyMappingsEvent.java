// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
