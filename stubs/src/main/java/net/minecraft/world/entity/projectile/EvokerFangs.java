// Stand-in for net.minecraft.world.entity.projectile.EvokerFangs (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class EvokerFangs {
}
