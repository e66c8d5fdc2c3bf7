/*
 * A tag counts as current only when its SystemVersion equals SYSTEM_VERSION; any other tag is
 * rebuilt by retireLegacy into a minimal current tag. permanentSlots reads the permanent unlock
 * set from whichever supported key is present, falling back to an initial count, and keeps every
 * slot below PERMANENT_LIMIT.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;

/** Versioned Night Cube persistence helpers. */
public final class NightCubeStorage {

    public static final int SYSTEM_VERSION = 600;
    /**
     * Only slots 0-17, which is six pages of three, can be unlocked permanently.
     */
    public static final int PERMANENT_LIMIT = 18;

    private NightCubeStorage() {}

    public static boolean isCurrent(CompoundTag inventory) {
        return inventory.m_128451_("SystemVersion") == SYSTEM_VERSION;
    }

    /** Converts legacy state into the current format, keeping only the permanent unlocks. */
    public static CompoundTag retireLegacy(CompoundTag inventory, int capacity, int initialSlots) {
        // The rebuilt tag keeps only permanent unlocks and the caller's capacity; anything else in
        // the old tag is dropped.
        CompoundTag result = new CompoundTag();
        result.m_128405_("SystemVersion", SYSTEM_VERSION);
        result.m_128405_("SchemaVersion", 3);
        result.m_128405_("StoredCapacity", capacity);
        result.m_128385_("UnlockedSlots",
                permanentSlots(inventory, initialSlots).stream().toArray());
        return result;
    }

    public static BitSet permanentSlots(CompoundTag inventory, int initialSlots) {
        BitSet result = new BitSet();
        // Keys are checked in priority order: an index list, then a bit mask, then a page count,
        // then the initial count.
        if (inventory.m_128425_("UnlockedSlots", 11)) {
            for (int slot : inventory.m_128465_("UnlockedSlots")) {
                if (slot >= 0 && slot < PERMANENT_LIMIT) result.set(slot);
            }
        } else if (inventory.m_128425_("UnlockedMask", 3)) {
            int mask = inventory.m_128451_("UnlockedMask");
            // Bits above 17 are ignored: mask 0b101 gives slots 0 and 2.
            for (int slot = 0; slot < PERMANENT_LIMIT; slot++)
                if ((mask & 1 << slot) != 0) result.set(slot);
        } else if (inventory.m_128425_("UnlockedPages", 3)) {
            // The page count is clamped to 0..6: 4 pages give slots 0-11, and 10 pages give 0-17.
            int pages = Math.max(0, Math.min(PERMANENT_LIMIT / NightCubeItemHandler.SLOTS_PER_PAGE,
                    inventory.m_128451_("UnlockedPages")));
            result.set(0, pages * NightCubeItemHandler.SLOTS_PER_PAGE);
        } else {
            // An initial count of 30 gives slots 0-17; a negative count gives none.
            result.set(0, Math.max(0, Math.min(PERMANENT_LIMIT, initialSlots)));
        }
        return result;
    }
}
