// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotsView (host/library type; only what the mod uses).
package mezz.jei.api.gui.ingredient;

public class IRecipeSlotsView {
}
