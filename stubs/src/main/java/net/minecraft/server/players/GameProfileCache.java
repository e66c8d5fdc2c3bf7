// Stand-in for net.minecraft.server.players.GameProfileCache (host/library type; only what the mod uses).
package net.minecraft.server.players;

public class GameProfileCache {
}
