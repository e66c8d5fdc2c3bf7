// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory (host type; only what the mod uses).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
