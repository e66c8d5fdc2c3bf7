// Stand-in for net.minecraft.world.entity.player.Inventory (host/library type; only what the mod uses).
package net.minecraft.world.entity.player;

public class Inventory {
}
