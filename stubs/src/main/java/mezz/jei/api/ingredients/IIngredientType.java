// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientType (other mod's API; only what the mod uses).
package mezz.jei.api.ingredients;

/** A kind of ingredient, named by its class. */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
