// Stand-in for JEI's mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe (other mod's API; only what the mod uses).
package mezz.jei.api.recipe.vanilla;

/** An anvil recipe shown by JEI. */
public interface IJeiAnvilRecipe {
}
