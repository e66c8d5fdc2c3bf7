/*
 * Exposes a cooldown entry's end time as a single int.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

public interface LanternCooldownEntry {
    int goeticlegacy$endTime();
}
