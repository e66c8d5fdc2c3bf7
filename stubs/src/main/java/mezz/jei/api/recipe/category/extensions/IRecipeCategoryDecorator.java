// Stand-in for mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator (host/library type; only what the mod uses).
package mezz.jei.api.recipe.category.extensions;

public interface IRecipeCategoryDecorator<T> {
}
