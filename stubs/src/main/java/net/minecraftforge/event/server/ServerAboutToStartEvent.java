// Stand-in for Forge's net.minecraftforge.event.server.ServerAboutToStartEvent (host type; only what the mod uses).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
