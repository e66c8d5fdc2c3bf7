/*
 * Targeting policies; only OWNER_ALIGNED_HOSTILE requires an owner.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

public enum StatueTargetPolicy {
    OWNER_ALIGNED_HOSTILE,
    UNBOUND_HOSTILE;

    public boolean requiresOwner() {
        return this == OWNER_ALIGNED_HOSTILE;
    }
}
