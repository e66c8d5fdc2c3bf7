// Stand-in for net.minecraft.world.entity.monster.piglin.Piglin (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster.piglin;

public class Piglin {
}
