// Stand-in for net.minecraft.world.level.ChunkPos (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class ChunkPos {
}
