// Stand-in for Minecraft's net.minecraft.world.item.UseAnim (host type; only what the mod uses).
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR
}
