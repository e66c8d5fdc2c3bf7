// Stand-in for Minecraft's net.minecraft.world.level.GameType (host type; only what the mod uses).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
