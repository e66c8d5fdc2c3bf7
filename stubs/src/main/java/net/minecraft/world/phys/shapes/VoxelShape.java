// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (host/library type; only what the mod uses).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
