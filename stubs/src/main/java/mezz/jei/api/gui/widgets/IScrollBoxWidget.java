// Stand-in for JEI's mezz.jei.api.gui.widgets.IScrollBoxWidget (other mod's API; only what the mod uses).
package mezz.jei.api.gui.widgets;

import java.util.List;
import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.network.chat.FormattedText;

/** A scrolling box in a recipe page. */
public interface IScrollBoxWidget {
    int getContentAreaWidth();

    IScrollBoxWidget setContents(IDrawable contents);

    IScrollBoxWidget setContents(List<FormattedText> text);
}
