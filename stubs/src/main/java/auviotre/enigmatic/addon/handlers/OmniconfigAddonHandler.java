// Stand-in for auviotre.enigmatic.addon.handlers.OmniconfigAddonHandler (other mod; only what the mod uses).
package auviotre.enigmatic.addon.handlers;

import net.minecraft.world.item.Item;

public class OmniconfigAddonHandler {
    /** The stand-in config disables no item. */
    public static boolean isItemEnabled(Item item) {
        return true;
    }
}
