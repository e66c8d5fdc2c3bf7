// Stand-in for net.minecraft.world.DifficultyInstance (host/library type; only what the mod uses).
package net.minecraft.world;

public class DifficultyInstance {
}
