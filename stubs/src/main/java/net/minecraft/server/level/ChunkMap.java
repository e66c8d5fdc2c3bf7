// Stand-in for net.minecraft.server.level.ChunkMap (host/library type; only what the mod uses).
package net.minecraft.server.level;

public class ChunkMap {
}
