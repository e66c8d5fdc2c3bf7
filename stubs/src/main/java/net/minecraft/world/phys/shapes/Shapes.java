// Stand-in for net.minecraft.world.phys.shapes.Shapes (host/library type; only what the mod uses).
package net.minecraft.world.phys.shapes;

public class Shapes {
}
