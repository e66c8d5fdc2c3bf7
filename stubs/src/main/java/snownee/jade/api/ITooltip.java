// Stand-in for Jade's snownee.jade.api.ITooltip (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ui.IElement;

/** The lines of a Jade tooltip. */
public interface ITooltip {
    void add(Component component);

    void add(IElement element);

    void remove(ResourceLocation tag);
}
