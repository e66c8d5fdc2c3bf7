// Stand-in for mezz.jei.api.ingredients.IIngredientHelper (host/library type; only what the mod uses).
package mezz.jei.api.ingredients;

public class IIngredientHelper<T> {
}
