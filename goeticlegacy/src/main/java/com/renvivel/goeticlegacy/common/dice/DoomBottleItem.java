package com.renvivel.goeticlegacy.common.dice;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * What a golden-scroll backlash leaves in the chest slots it swallowed. It has no use of its own:
 * two bottles go into the doom card copy and merge recipes.
 */
public final class DoomBottleItem extends Item {
    public DoomBottleItem() {
        super(new Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON));
    }
}
