// Stand-in for mezz.jei.api.recipe.IRecipeManager (host/library type; only what the mod uses).
package mezz.jei.api.recipe;

public class IRecipeManager {
}
