// Stand-in for mezz.jei.api.constants.RecipeTypes (host/library type; only what the mod uses).
package mezz.jei.api.constants;

public class RecipeTypes {
}
