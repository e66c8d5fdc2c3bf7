/*
 * Declares one accessor giving an entry's end time as an int.
 */
package com.renvivel.goeticlegacy.common.item.armor.domain;

public interface NihilDomainCooldownEntry {
    int goeticlegacy$voidEndTime();
}
