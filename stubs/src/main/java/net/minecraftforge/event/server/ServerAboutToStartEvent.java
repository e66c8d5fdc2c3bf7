// Stand-in for net.minecraftforge.event.server.ServerAboutToStartEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
