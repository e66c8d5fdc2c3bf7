// Stand-in for mezz.jei.api.runtime.IIngredientManager (host/library type; only what the mod uses).
package mezz.jei.api.runtime;

public class IIngredientManager {
}
