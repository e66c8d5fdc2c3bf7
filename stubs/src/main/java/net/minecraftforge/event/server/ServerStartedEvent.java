// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent (host type; only what the mod uses).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
