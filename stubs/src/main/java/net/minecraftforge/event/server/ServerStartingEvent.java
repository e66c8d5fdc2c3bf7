// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent (host type; posted once a starting server's levels are loaded).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
