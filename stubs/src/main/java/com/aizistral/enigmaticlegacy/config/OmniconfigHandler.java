// Stand-in for com.aizistral.enigmaticlegacy.config.OmniconfigHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.config;

import net.minecraft.world.item.Item;

public class OmniconfigHandler {
    /** The stand-in config disables no item. */
    public static boolean isItemEnabled(Item item) {
        return true;
    }
}
