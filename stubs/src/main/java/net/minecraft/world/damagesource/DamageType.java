// Stand-in for net.minecraft.world.damagesource.DamageType (host/library type; only what the mod uses).
package net.minecraft.world.damagesource;

public class DamageType {
}
