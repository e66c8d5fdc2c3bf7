// Stand-in for net.minecraft.world.Containers (host/library type; only what the mod uses).
package net.minecraft.world;

public class Containers {
}
