// Stand-in for net.minecraft.world.damagesource.DamageSource (host/library type; only what the mod uses).
package net.minecraft.world.damagesource;

public class DamageSource {
}
