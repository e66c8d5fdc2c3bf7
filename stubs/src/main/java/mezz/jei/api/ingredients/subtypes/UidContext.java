// Stand-in for mezz.jei.api.ingredients.subtypes.UidContext (host/library type; only what the mod uses).
package mezz.jei.api.ingredients.subtypes;

public class UidContext {
    public static class Ingredient {
    }
}
