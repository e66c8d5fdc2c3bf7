// Stand-in for net.minecraft.world.effect.MobEffectUtil (host/library type; only what the mod uses).
package net.minecraft.world.effect;

public class MobEffectUtil {
}
