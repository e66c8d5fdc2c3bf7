// Stand-in for net.minecraft.world.level.block.entity.BaseContainerBlockEntity (host/library type; only what the mod uses).
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity {
}
