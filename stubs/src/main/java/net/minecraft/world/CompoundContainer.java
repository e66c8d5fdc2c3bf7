// Stand-in for net.minecraft.world.CompoundContainer (host/library type; only what the mod uses).
package net.minecraft.world;

public class CompoundContainer {
}
