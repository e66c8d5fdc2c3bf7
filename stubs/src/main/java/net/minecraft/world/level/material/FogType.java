// Stand-in for Minecraft's net.minecraft.world.level.material.FogType (host type; only what the mod uses).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
