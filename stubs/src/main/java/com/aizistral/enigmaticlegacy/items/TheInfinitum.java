// Stand-in for com.aizistral.enigmaticlegacy.items.TheInfinitum (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import net.minecraft.world.item.Item;

public class TheInfinitum extends Item {
    public TheInfinitum(Item.Properties properties) {
        super(properties);
    }
}
