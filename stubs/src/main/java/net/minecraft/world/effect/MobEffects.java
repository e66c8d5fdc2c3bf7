// Stand-in for net.minecraft.world.effect.MobEffects (host/library type; only what the mod uses).
package net.minecraft.world.effect;

public class MobEffects {
}
