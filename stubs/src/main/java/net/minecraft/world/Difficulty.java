// Stand-in for net.minecraft.world.Difficulty (host/library type; only what the mod uses).
package net.minecraft.world;

public class Difficulty {
}
