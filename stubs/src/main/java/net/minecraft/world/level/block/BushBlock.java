// Stand-in for net.minecraft.world.level.block.BushBlock (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class BushBlock {
}
