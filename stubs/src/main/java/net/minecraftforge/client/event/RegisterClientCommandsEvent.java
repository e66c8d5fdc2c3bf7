// Stand-in for net.minecraftforge.client.event.RegisterClientCommandsEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent {
}
