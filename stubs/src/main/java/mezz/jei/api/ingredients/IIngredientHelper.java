// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientHelper (other mod's API; only what the mod uses).
package mezz.jei.api.ingredients;

import mezz.jei.api.ingredients.subtypes.UidContext;

public interface IIngredientHelper<V> {
    String getUniqueId(V ingredient, UidContext context);
}
