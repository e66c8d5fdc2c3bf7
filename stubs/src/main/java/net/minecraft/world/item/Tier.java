// Stand-in for net.minecraft.world.item.Tier (host/library type; only what the mod uses).
package net.minecraft.world.item;

public interface Tier {
}
