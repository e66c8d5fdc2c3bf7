// Stand-in for Minecraft's net.minecraft.world.entity.MobSpawnType (host type; only what the mod uses).
package net.minecraft.world.entity;

public enum MobSpawnType {
    SPAWNER,
    TRIGGERED,
    MOB_SUMMONED,
    SPAWN_EGG
}
