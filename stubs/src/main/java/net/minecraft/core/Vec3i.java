// Stand-in for net.minecraft.core.Vec3i (host/library type; only what the mod uses).
package net.minecraft.core;

public class Vec3i {
}
