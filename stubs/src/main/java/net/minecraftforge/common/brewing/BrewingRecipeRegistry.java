// Stand-in for net.minecraftforge.common.brewing.BrewingRecipeRegistry (host/library type; only what the mod uses).
package net.minecraftforge.common.brewing;

public class BrewingRecipeRegistry {
}
