// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction (host type; only what the mod uses).
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
