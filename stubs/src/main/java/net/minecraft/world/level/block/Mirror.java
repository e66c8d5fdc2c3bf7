// Stand-in for net.minecraft.world.level.block.Mirror (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public class Mirror {
}
