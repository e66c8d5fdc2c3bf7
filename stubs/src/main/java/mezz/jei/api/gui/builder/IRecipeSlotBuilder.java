// Stand-in for mezz.jei.api.gui.builder.IRecipeSlotBuilder (host/library type; only what the mod uses).
package mezz.jei.api.gui.builder;

public class IRecipeSlotBuilder {
}
