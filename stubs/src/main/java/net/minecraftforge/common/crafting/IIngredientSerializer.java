// Stand-in for net.minecraftforge.common.crafting.IIngredientSerializer (host/library type; only what the mod uses).
package net.minecraftforge.common.crafting;

public interface IIngredientSerializer<T> {
}
