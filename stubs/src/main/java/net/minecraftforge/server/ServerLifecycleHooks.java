// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (host/library type; only what the mod uses).
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
