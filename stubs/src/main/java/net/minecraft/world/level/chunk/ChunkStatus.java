// Stand-in for net.minecraft.world.level.chunk.ChunkStatus (host/library type; only what the mod uses).
package net.minecraft.world.level.chunk;

public class ChunkStatus {
}
