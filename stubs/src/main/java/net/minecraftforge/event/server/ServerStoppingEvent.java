// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent (host type; only what the mod uses).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
