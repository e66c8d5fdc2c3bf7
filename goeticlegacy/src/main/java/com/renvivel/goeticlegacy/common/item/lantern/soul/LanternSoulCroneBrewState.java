/*
 * Marks an effect instance the crone ability has already strengthened.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

public interface LanternSoulCroneBrewState {
    boolean goeticlegacy$isCroneStrengthened();

    void goeticlegacy$setCroneStrengthened(boolean strengthened);
}
