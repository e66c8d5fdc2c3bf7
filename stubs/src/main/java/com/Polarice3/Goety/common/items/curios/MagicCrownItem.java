// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.curios.MagicCrownItem (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items.curios;

import net.minecraft.world.item.Item;

/** A crown worn in a curio slot. */
public class MagicCrownItem extends Item {
    public MagicCrownItem(Item.Properties properties) {
        super(properties);
    }
}
