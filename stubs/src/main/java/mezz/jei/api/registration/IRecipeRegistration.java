// Stand-in for JEI's mezz.jei.api.registration.IRecipeRegistration (other mod's API; only what the mod uses).
package mezz.jei.api.registration;

import java.util.List;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    void addIngredientInfo(ItemLike itemLike, Component... descriptionComponents);

    IIngredientManager getIngredientManager();

    IVanillaRecipeFactory getVanillaRecipeFactory();
}
