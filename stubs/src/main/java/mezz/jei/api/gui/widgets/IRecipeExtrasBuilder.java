// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeExtrasBuilder (other mod's API; only what the mod uses).
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.drawable.IDrawable;

/** Adds drawables and widgets to a recipe page. */
public interface IRecipeExtrasBuilder {
    void addDrawable(IDrawable drawable, int xPos, int yPos);

    IScrollBoxWidget addScrollBoxWidget(int width, int height, int xPos, int yPos);
}
