// Stand-in for JEI's mezz.jei.api.registration.IAdvancedRegistration (other mod's API; only what the mod uses).
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator;

public interface IAdvancedRegistration {
    <T> void addRecipeCategoryDecorator(RecipeType<T> recipeType, IRecipeCategoryDecorator<T> decorator);
}
