// Stand-in for net.minecraft.world.inventory.DataSlot (host/library type; only what the mod uses).
package net.minecraft.world.inventory;

public class DataSlot {
}
