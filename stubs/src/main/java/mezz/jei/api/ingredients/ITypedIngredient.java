// Stand-in for mezz.jei.api.ingredients.ITypedIngredient (host/library type; only what the mod uses).
package mezz.jei.api.ingredients;

public class ITypedIngredient<T> {
}
