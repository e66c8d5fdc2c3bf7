// Stand-in for mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe (host/library type; only what the mod uses).
package mezz.jei.api.recipe.vanilla;

public interface IJeiIngredientInfoRecipe {
}
