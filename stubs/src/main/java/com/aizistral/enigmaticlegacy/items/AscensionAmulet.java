// Stand-in for com.aizistral.enigmaticlegacy.items.AscensionAmulet (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import net.minecraft.world.item.Item;

public class AscensionAmulet extends Item {
    public AscensionAmulet(Item.Properties properties) {
        super(properties);
    }
}
