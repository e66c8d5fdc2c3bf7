// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (host/library type; only what the mod uses).
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
