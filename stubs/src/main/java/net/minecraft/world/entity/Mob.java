// Stand-in for net.minecraft.world.entity.Mob (host/library type; only what the mod uses).
package net.minecraft.world.entity;

public class Mob {
}
