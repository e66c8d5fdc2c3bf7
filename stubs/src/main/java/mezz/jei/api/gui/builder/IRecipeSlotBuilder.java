// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeSlotBuilder (other mod's API; only what the mod uses).
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.drawable.IDrawable;

/** One slot of a recipe layout. */
public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
    IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset);
}
