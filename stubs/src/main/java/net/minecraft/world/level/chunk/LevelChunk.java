// Stand-in for net.minecraft.world.level.chunk.LevelChunk (host/library type; only what the mod uses).
package net.minecraft.world.level.chunk;

public class LevelChunk {
    public static class EntityCreationType {
    }
}
