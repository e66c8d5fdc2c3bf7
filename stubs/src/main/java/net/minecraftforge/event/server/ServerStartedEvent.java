// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
