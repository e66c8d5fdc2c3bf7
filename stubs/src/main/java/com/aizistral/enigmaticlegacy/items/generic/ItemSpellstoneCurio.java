// Stand-in for com.aizistral.enigmaticlegacy.items.generic.ItemSpellstoneCurio (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items.generic;

import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Base of spellstone items: an item worn as a curio. */
public abstract class ItemSpellstoneCurio extends Item implements ICurioItem {
    public ItemSpellstoneCurio(Item.Properties properties) {
        super(properties);
    }
}
