// Stand-in for com.aizistral.enigmaticlegacy.items.OceanStone (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import com.aizistral.omniconfig.wrappers.Omniconfig;
import net.minecraft.world.item.Item;

public class OceanStone extends Item {
    /** Config values; null until the config sets them. */
    public static Omniconfig.PerhapsParameter swimminSpeedBoost;
    public static Omniconfig.PerhapsParameter underwaterCreaturesResistance;

    public OceanStone(Item.Properties properties) {
        super(properties);
    }
}
