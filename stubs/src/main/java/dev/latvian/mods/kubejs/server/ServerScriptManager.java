// Stand-in for KubeJS's dev.latvian.mods.kubejs.server.ServerScriptManager (other mod's API; only what the mod uses).
package dev.latvian.mods.kubejs.server;

import net.minecraft.server.MinecraftServer;

/** The server's script manager; {@link #server} is the server it runs on, null until set. */
public class ServerScriptManager {
    public MinecraftServer server;
}
