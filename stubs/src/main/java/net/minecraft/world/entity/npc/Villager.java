// Stand-in for net.minecraft.world.entity.npc.Villager (host/library type; only what the mod uses).
package net.minecraft.world.entity.npc;

public class Villager {
}
