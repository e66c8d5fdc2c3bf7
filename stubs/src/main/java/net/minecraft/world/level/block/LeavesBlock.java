// Stand-in for net.minecraft.world.level.block.LeavesBlock (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class LeavesBlock {
}
