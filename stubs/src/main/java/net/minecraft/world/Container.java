// Stand-in for net.minecraft.world.Container (host/library type; only what the mod uses).
package net.minecraft.world;

public interface Container {
}
