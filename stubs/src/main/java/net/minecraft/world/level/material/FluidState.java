// Stand-in for net.minecraft.world.level.material.FluidState (host/library type; only what the mod uses).
package net.minecraft.world.level.material;

public class FluidState {
}
