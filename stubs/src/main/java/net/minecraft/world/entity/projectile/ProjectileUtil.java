// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
