// Stand-in for JEI's mezz.jei.api.ingredients.subtypes.UidContext (other mod's API; only what the mod uses).
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient
}
