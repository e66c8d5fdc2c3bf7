// Stand-in for net.minecraft.world.level.block.StemBlock (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class StemBlock {
}
