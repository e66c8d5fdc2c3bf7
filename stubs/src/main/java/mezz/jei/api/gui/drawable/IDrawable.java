// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable (other mod's API; only what the mod uses).
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

/** Something JEI can draw at an offset. */
public interface IDrawable {
    int getWidth();

    int getHeight();

    void draw(GuiGraphics guiGraphics, int xOffset, int yOffset);
}
