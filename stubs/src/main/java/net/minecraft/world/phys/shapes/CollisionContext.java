// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (host/library type; only what the mod uses).
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
