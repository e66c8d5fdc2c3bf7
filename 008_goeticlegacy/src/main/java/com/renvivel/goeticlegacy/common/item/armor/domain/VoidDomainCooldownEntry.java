package com.renvivel.goeticlegacy.common.item.armor.domain;

/** End time field mixed into vanilla's cooldown entry. */
public interface VoidDomainCooldownEntry {
    /**
     * Per-entry end time, exposed as an int tick value.
     */
    int goeticlegacy$voidEndTime();
}
