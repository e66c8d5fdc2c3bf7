// Stand-in for net.minecraft.world.phys.Vec3 (host/library type; only what the mod uses).
package net.minecraft.world.phys;

public class Vec3 {
}
