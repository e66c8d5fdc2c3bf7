// Stand-in for net.minecraft.world.item.Tiers (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class Tiers {
}
