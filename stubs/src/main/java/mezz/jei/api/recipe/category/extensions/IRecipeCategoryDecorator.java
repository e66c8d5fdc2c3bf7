// Stand-in for JEI's mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator (other mod's API; only what the mod uses).
package mezz.jei.api.recipe.category.extensions;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphics;

/** Adds drawing and tooltips on top of another category's recipes. */
public interface IRecipeCategoryDecorator<T> {
    default void draw(T recipe, IRecipeCategory<T> recipeCategory, IRecipeSlotsView recipeSlotsView,
            GuiGraphics guiGraphics, double mouseX, double mouseY) {
    }

    default void decorateTooltips(ITooltipBuilder tooltip, T recipe, IRecipeCategory<T> recipeCategory,
            IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) {
    }
}
