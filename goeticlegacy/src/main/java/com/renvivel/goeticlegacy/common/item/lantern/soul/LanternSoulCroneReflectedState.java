/*
 * Marks an effect instance made by crone reflection, so it is never reflected again.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

public interface LanternSoulCroneReflectedState {
    boolean goeticlegacy$isCroneReflected();

    void goeticlegacy$setCroneReflected(boolean reflected);
}
