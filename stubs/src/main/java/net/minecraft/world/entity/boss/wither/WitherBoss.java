// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss (host/library type; only what the mod uses).
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
