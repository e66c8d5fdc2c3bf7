// Stand-in for net.minecraft.world.ContainerHelper (host/library type; only what the mod uses).
package net.minecraft.world;

public class ContainerHelper {
}
