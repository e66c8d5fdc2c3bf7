// Stand-in for net.minecraft.world.entity.vehicle.ContainerEntity (host/library type; only what the mod uses).
package net.minecraft.world.entity.vehicle;

public class ContainerEntity {
}
