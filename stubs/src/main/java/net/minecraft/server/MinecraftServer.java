// Stand-in for net.minecraft.server.MinecraftServer (host/library type; only what the mod uses).
package net.minecraft.server;

public class MinecraftServer {
}
