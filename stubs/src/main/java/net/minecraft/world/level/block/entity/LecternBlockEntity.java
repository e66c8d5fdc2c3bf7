// Stand-in for net.minecraft.world.level.block.entity.LecternBlockEntity (host/library type; only what the mod uses).
package net.minecraft.world.level.block.entity;

public class LecternBlockEntity {
}
