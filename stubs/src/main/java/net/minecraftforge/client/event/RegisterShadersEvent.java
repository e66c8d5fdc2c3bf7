// Stand-in for net.minecraftforge.client.event.RegisterShadersEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RegisterShadersEvent {
}
