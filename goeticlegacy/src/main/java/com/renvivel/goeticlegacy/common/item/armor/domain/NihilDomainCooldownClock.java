/*
 * Lets snapshotCooldown read the remaining cooldown ticks for an item.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

import net.minecraft.world.item.Item;

public interface NihilDomainCooldownClock {
    int goeticlegacy$voidRemaining(Item item);
}
