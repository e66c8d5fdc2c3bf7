// Stand-in for net.minecraft.world.effect.MobEffect (host/library type; only what the mod uses).
package net.minecraft.world.effect;

public class MobEffect {
}
