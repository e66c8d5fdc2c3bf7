// Stand-in for com.aizistral.enigmaticlegacy.config.OmniconfigHandler (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.config;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.item.Item;

public class OmniconfigHandler {
    /** Whether Enigmatic Legacy adds its own items to dungeon loot; null until the config sets it. */
    public static Omniconfig.BooleanParameter customDungeonLootEnabled;

    /** The stand-in config disables no item. */
    public static boolean isItemEnabled(Item item) {
        return true;
    }
}
