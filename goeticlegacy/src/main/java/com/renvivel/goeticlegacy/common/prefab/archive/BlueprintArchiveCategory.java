package com.renvivel.goeticlegacy.common.prefab.archive;

/**
 * Tab of the personal archive an entry belongs to, in listing order: echoes the player captured
 * or placed, retraction results, construction designs and the recycle bin.
 */
public enum BlueprintArchiveCategory {
    CREATE,
    RETRACT,
    DESIGN,
    TRASH
}
