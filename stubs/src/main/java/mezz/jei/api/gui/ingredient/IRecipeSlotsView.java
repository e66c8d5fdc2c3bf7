// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView (other mod's API; only what the mod uses).
package mezz.jei.api.gui.ingredient;

/** The slots of a laid-out recipe; passed through to drawing code. */
public interface IRecipeSlotsView {
}
