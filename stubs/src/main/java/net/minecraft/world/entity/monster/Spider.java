// Stand-in for net.minecraft.world.entity.monster.Spider (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster;

public class Spider {
}
