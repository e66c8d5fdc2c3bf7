// Stand-in for net.minecraft.world.entity.projectile.ShulkerBullet (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class ShulkerBullet {
}
