// Stand-in for net.minecraft.world.entity.monster.ZombifiedPiglin (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster;

public class ZombifiedPiglin {
}
