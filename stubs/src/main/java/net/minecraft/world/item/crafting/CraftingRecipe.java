// Stand-in for net.minecraft.world.item.crafting.CraftingRecipe (host/library type; only what the mod uses).
package net.minecraft.world.item.crafting;

public class CraftingRecipe {
}
