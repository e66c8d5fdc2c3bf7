// Stand-in for net.minecraft.world.SimpleContainer (host/library type; only what the mod uses).
package net.minecraft.world;

public class SimpleContainer {
}
