// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder (other mod's API; only what the mod uses).
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

/** Collects tooltip lines. */
public interface ITooltipBuilder {
    void add(FormattedText line);
}
