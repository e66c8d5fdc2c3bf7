// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration (other mod's API; only what the mod uses).
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes);
}
