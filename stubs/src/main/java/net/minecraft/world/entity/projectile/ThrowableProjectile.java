// Stand-in for net.minecraft.world.entity.projectile.ThrowableProjectile (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile {
}
