// Stand-in for net.minecraft.world.MenuProvider (host/library type; only what the mod uses).
package net.minecraft.world;

public class MenuProvider {
}
