// Stand-in for net.minecraft.world.entity.MoverType (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class MoverType {
}
