// Stand-in for com.aizistral.enigmaticlegacy.items.EldritchPan (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class EldritchPan extends Item {
    private static final String KILL_COUNT_TAG = "UniqueKills";

    public EldritchPan(Item.Properties properties) {
        super(properties);
    }

    /** The number of unique kills recorded on the pan's tag; 0 when none is recorded. */
    public static int getKillCount(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(KILL_COUNT_TAG);
    }
}
