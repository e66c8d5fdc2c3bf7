// Stand-in for net.minecraft.world.phys.EntityHitResult (host/library type; only what the mod uses).
package net.minecraft.world.phys;

public class EntityHitResult {
}
