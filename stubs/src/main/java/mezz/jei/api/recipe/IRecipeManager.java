// Stand-in for JEI's mezz.jei.api.recipe.IRecipeManager (other mod's API; only what the mod uses).
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** JEI's recipes at run time. */
public interface IRecipeManager {
    IRecipeCategoriesLookup createRecipeCategoryLookup();

    <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType);

    <T> Optional<RecipeType<T>> getRecipeType(ResourceLocation uid, Class<? extends T> recipeClass);

    <T> void hideRecipes(RecipeType<T> recipeType, Collection<T> recipes);
}
