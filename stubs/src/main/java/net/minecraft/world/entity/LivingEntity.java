// Stand-in for net.minecraft.world.entity.LivingEntity (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class LivingEntity {
}
