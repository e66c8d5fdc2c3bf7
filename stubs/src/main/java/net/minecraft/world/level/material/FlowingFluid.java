// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid (host type; only what the mod uses).
package net.minecraft.world.level.material;

/** A fluid that spreads from sources; the stand-in host does not run the spreading. */
public abstract class FlowingFluid extends Fluid {
}
