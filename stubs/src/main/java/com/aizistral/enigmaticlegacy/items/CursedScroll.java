// Stand-in for com.aizistral.enigmaticlegacy.items.CursedScroll (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.item.Item;

public class CursedScroll extends Item {
    /** Config values; null until the config sets them. */
    public static Omniconfig.PerhapsParameter damageBoost;
    public static Omniconfig.PerhapsParameter miningBoost;

    public CursedScroll(Item.Properties properties) {
        super(properties);
    }
}
