// Stand-in for mezz.jei.api.gui.widgets.IRecipeExtrasBuilder (host/library type; only what the mod uses).
package mezz.jei.api.gui.widgets;

public class IRecipeExtrasBuilder {
}
