// Stand-in for net.minecraft.world.item.crafting.RecipeSerializer (host/library type; only what the mod uses).
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
