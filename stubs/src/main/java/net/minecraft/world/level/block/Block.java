// Stand-in for net.minecraft.world.level.block.Block (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class Block {
}
