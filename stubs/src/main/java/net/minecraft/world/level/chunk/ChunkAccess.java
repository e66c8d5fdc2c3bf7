// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (host/library type; only what the mod uses).
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
