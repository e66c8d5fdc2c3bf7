/*
 * Names the two factions a statue can belong to.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

public enum StatueFaction {
    OWNER_ALIGNED,
    UNBOUND
}
