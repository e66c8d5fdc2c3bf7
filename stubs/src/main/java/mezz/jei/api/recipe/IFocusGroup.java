// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup (other mod's API; only what the mod uses).
package mezz.jei.api.recipe;

/** The ingredients the player is looking up; passed through to categories. */
public interface IFocusGroup {
}
