// Stand-in for com.aizistral.enigmaticlegacy.items.DesolationRing (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** A ring worn as a curio that its wearer cannot take off by its own rule (the add-on lets it off while The Infinitum works). */
public class DesolationRing extends Item implements ICurioItem {
    public DesolationRing(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return false;
    }
}
