// Stand-in for com.aizistral.enigmaticlegacy.items.EnigmaticAmulet (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.item.Item;

public class EnigmaticAmulet extends Item {
    /** Whether the amulet acts as a vessel; null until the config sets it. */
    public static Omniconfig.BooleanParameter vesselEnabled;

    public EnigmaticAmulet(Item.Properties properties) {
        super(properties);
    }
}
