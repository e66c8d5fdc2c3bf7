// Stand-in for net.minecraft.server.level.ServerPlayer (host/library type; only what the mod uses).
package net.minecraft.server.level;

public class ServerPlayer {
}
