// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData (host type; only what the mod uses).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
