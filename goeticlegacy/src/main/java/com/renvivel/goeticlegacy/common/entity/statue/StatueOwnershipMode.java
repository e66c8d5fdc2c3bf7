package com.renvivel.goeticlegacy.common.entity.statue;

/** Whether a statue is bound to its owner or unbound. */
public enum StatueOwnershipMode {
    OWNER_BOUND,
    UNBOUND
}
