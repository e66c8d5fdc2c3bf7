// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (host type; only what the mod uses).
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
