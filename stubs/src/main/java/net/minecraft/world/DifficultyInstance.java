// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance (host type; the mod only passes it on).
package net.minecraft.world;

public class DifficultyInstance {
}
