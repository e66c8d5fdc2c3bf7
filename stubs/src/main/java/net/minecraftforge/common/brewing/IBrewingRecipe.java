// Stand-in for net.minecraftforge.common.brewing.IBrewingRecipe (host/library type; only what the mod uses).
package net.minecraftforge.common.brewing;

public class IBrewingRecipe {
}
