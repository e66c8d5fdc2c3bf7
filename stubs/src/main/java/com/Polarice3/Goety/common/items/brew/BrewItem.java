// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.brew.BrewItem (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.brew;

import net.minecraft.world.item.Item;

/** A bottled brew; its effects are kept on the stack (see BrewUtils). */
public class BrewItem extends Item {
    public BrewItem(Item.Properties properties) {
        super(properties);
    }
}
