// Stand-in for the Goety mod's com.Polarice3.Goety.common.items.ServantSpawnEggItem (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.items;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;

/** A spawn egg for servants. */
public class ServantSpawnEggItem extends ForgeSpawnEggItem {
    public ServantSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(type, backgroundColor, highlightColor, properties);
    }
}
