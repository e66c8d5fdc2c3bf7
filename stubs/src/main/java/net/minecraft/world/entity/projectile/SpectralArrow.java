// Stand-in for net.minecraft.world.entity.projectile.SpectralArrow (host/library type; only what the mod uses).
package net.minecraft.world.entity.projectile;

public class SpectralArrow {
}
