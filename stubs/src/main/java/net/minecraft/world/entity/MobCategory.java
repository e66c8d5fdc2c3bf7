// Stand-in for net.minecraft.world.entity.MobCategory (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class MobCategory {
}
