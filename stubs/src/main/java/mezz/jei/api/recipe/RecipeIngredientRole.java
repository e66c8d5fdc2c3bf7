// Stand-in for JEI's mezz.jei.api.recipe.RecipeIngredientRole (other mod's API; only what the mod uses).
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
