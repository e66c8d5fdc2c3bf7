// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (host/library type; only what the mod uses).
package net.minecraft.world.level.chunk.storage;

public class ChunkSerializer {
}
