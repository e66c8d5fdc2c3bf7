// Stand-in for Minecraft's net.minecraft.world.entity.monster.RangedAttackMob (host type; only what the mod uses).
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
