// Stand-in for net.minecraft.world.entity.monster.piglin.AbstractPiglin (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
