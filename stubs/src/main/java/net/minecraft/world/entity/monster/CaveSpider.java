// Stand-in for net.minecraft.world.entity.monster.CaveSpider (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster;

public class CaveSpider {
}
