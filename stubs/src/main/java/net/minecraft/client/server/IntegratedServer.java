// Stand-in for net.minecraft.client.server.IntegratedServer (host/library type; only what the mod uses).
package net.minecraft.client.server;

public class IntegratedServer {
}
