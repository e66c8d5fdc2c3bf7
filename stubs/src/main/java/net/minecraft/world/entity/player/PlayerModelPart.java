// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelPart (host type; only what the mod uses).
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE,
    LEFT_SLEEVE,
    RIGHT_SLEEVE
}
