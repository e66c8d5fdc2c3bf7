// Stand-in for mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory (host/library type; only what the mod uses).
package mezz.jei.api.recipe.vanilla;

public class IVanillaRecipeFactory {
}
