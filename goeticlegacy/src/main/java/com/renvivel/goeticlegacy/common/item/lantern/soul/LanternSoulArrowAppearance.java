/*
 * Accessors for a boolean apostle-arrow flag kept by implementing types.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

public interface LanternSoulArrowAppearance {
    boolean goeticlegacy$apostleArrow();
    void goeticlegacy$setApostleArrow(boolean apostleArrow);
}
