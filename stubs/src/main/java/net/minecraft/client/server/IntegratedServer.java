// Stand-in for net.minecraft.client.server.IntegratedServer (host/library type; only what the mod uses).
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The server a single-player client runs in-process. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDirectory) {
        super(worldDirectory, false);
    }
}
