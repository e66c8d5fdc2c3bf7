// Stand-in for Minecraft's net.minecraft.world.entity.MoverType (host type; only what the mod uses).
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER
}
