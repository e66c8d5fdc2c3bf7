// Stand-in for net.minecraft.server.TickTask (host/library type; only what the mod uses).
package net.minecraft.server;

public class TickTask {
}
