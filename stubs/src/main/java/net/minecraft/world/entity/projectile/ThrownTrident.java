// Stand-in for net.minecraft.world.entity.projectile.ThrownTrident (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
