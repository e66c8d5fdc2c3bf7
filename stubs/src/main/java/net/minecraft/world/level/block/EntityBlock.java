// Stand-in for net.minecraft.world.level.block.EntityBlock (host/library type; only what the mod uses).
package net.minecraft.world.level.block;

public interface EntityBlock {
}
