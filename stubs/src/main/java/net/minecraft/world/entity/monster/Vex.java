// Stand-in for net.minecraft.world.entity.monster.Vex (host/library type; only what the mod uses).
package net.minecraft.world.entity.monster;

public class Vex {
}
