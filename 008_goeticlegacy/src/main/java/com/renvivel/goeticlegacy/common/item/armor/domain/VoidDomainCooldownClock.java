package com.renvivel.goeticlegacy.common.item.armor.domain;

import net.minecraft.world.item.Item;

/** View of the remaining ticks in Minecraft's item-cooldown table. */
public interface VoidDomainCooldownClock {
    /**
     * snapshotCooldown throws unless the player's cooldown table implements this.
     */
    int goeticlegacy$voidRemaining(Item item);
}
