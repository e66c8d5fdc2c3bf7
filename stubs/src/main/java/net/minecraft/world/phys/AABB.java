// Stand-in for net.minecraft.world.phys.AABB (host/library type; only what the mod uses).
package net.minecraft.world.phys;

public class AABB {
}
