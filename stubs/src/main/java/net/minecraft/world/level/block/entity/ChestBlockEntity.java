// Stand-in for net.minecraft.world.level.block.entity.ChestBlockEntity (host/library type; only what the mod uses).
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
