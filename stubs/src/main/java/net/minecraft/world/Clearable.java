// Stand-in for net.minecraft.world.Clearable (host/library type; only what the mod uses).
package net.minecraft.world;

public class Clearable {
}
