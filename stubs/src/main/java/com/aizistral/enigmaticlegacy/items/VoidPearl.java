// Stand-in for com.aizistral.enigmaticlegacy.items.VoidPearl (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.item.Item;

public class VoidPearl extends Item {
    /** Config values; null until the config sets them. */
    public static Omniconfig.PerhapsParameter undeadProbability;
    public static Omniconfig.IntParameter witheringTime;
    public static Omniconfig.IntParameter witheringLevel;

    public VoidPearl(Item.Properties properties) {
        super(properties);
    }
}
