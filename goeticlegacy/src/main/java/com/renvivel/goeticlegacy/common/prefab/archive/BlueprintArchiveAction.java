package com.renvivel.goeticlegacy.common.prefab.archive;

/**
 * Changes a player can make to an archive entry. Entries move ACTIVE to TRASHED (TRASH), back
 * (RESTORE) or on to PURGED (PURGE); RENAME keeps the state.
 */
public enum BlueprintArchiveAction {
    RENAME,
    TRASH,
    RESTORE,
    PURGE
}
