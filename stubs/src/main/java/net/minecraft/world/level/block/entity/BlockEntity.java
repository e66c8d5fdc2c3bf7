// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (host/library type; only what the mod uses).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
