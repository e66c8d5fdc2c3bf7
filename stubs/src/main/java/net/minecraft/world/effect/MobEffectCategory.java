// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory (host type; only what the mod uses).
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
