/*
 * Gives the time left on an item's cooldown; LanternItemCooldowns reads it this way.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.world.item.Item;

public interface LanternCooldownClock {
    int goeticlegacy$remaining(Item item);
}
