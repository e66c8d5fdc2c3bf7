// Stand-in for mezz.jei.api.recipe.category.AbstractRecipeCategory (host/library type; only what the mod uses).
package mezz.jei.api.recipe.category;

public class AbstractRecipeCategory<T> {
}
