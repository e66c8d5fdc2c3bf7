// Stand-in for net.minecraft.world.item.Vanishable (host/library type; only what the mod uses).
package net.minecraft.world.item;

public interface Vanishable {
}
