// Stand-in for mezz.jei.api.gui.builder.IRecipeLayoutBuilder (host/library type; only what the mod uses).
package mezz.jei.api.gui.builder;

public class IRecipeLayoutBuilder {
}
