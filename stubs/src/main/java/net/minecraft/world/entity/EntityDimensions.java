// Stand-in for net.minecraft.world.entity.EntityDimensions (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class EntityDimensions {
}
