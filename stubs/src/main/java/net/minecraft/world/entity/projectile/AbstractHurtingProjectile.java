// Stand-in for net.minecraft.world.entity.projectile.AbstractHurtingProjectile (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class AbstractHurtingProjectile {
}
