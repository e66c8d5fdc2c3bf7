// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem (host type; a level as the world's settings name it).
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** The dimension type and chunk generator a server makes one of its levels from. */
public record LevelStem(DimensionType type, ChunkGenerator generator) {
}
