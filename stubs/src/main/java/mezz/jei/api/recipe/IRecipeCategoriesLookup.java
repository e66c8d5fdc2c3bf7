// Stand-in for JEI's mezz.jei.api.recipe.IRecipeCategoriesLookup (other mod's API; only what the mod uses).
package mezz.jei.api.recipe;

import java.util.stream.Stream;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoriesLookup {
    Stream<IRecipeCategory<?>> get();
}
