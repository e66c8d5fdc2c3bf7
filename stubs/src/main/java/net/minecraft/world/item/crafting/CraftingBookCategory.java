// Stand-in for net.minecraft.world.item.crafting.CraftingBookCategory (host/library type; only what the mod uses).
package net.minecraft.world.item.crafting;

public class CraftingBookCategory {
}
