// Stand-in for net.minecraft.world.SimpleMenuProvider (host/library type; only what the mod uses).
package net.minecraft.world;

public class SimpleMenuProvider {
}
