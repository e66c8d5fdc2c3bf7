// Stand-in for net.minecraftforge.common.crafting.CraftingHelper (host/library type; only what the mod uses).
package net.minecraftforge.common.crafting;

public class CraftingHelper {
}
