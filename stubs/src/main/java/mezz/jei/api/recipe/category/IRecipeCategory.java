// Stand-in for mezz.jei.api.recipe.category.IRecipeCategory (host/library type; only what the mod uses).
package mezz.jei.api.recipe.category;

public class IRecipeCategory<T> {
}
