// Stand-in for Minecraft's net.minecraft.world.entity.Pose (host type; only what the mod uses).
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING
}
