// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent (host type; only what the mod uses).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
