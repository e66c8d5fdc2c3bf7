// Stand-in for net.minecraft.world.effect.MobEffectCategory (host/library type; only what the mod uses).
package net.minecraft.world.effect;

public class MobEffectCategory {
}
