// Stand-in for JEI's mezz.jei.api.runtime.IIngredientManager (other mod's API; only what the mod uses).
package mezz.jei.api.runtime;

import java.util.Collection;
import java.util.Optional;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.world.item.ItemStack;

/** The ingredients JEI lists. */
public interface IIngredientManager {
    Collection<ItemStack> getAllItemStacks();

    <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType);

    <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient);

    <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);

    <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);
}
