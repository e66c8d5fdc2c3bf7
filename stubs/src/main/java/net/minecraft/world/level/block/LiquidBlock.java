// Stand-in for net.minecraft.world.level.block.LiquidBlock (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class LiquidBlock {
}
