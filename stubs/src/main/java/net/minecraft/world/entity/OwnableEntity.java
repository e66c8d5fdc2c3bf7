// Stand-in for net.minecraft.world.entity.OwnableEntity (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class OwnableEntity {
}
