// Stand-in for net.minecraft.server.level.ServerBossEvent (host/library type; only what the mod uses).
package net.minecraft.server.level;

public class ServerBossEvent {
}
