// Stand-in for net.minecraft.world.level.BlockCollisions (host/library type; only what the mod uses).
package net.minecraft.world.level;

public class BlockCollisions<T> {
}
