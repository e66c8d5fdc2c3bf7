// Stand-in for JEI's mezz.jei.api.ingredients.ITypedIngredient (other mod's API; only what the mod uses).
package mezz.jei.api.ingredients;

/** An ingredient together with its type. */
public interface ITypedIngredient<T> {
}
