/*
 * Reads persisted permanent unlocks from the current tag shape or older ones, and rebuilds
 * non-current tags into the current shape. permanentSlots tries UnlockedSlots, then UnlockedMask,
 * then UnlockedPages, and otherwise allocates the initial count, keeping every slot below
 * PERMANENT_LIMIT.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;

/** Explicit NightCube storage migrations; runtime code reads only the current schema. */
public final class NightCubeStorage {
    /** Current permanent progression version. */
    public static final int SYSTEM_VERSION = 600;
    /**
     * Six pages of three slots; each loader here drops or clamps slots at or above it.
     */
    public static final int PERMANENT_LIMIT = 18;

    private NightCubeStorage() {}

    public static boolean isCurrent(CompoundTag inventory) {
        return inventory.m_128451_("SystemVersion") == SYSTEM_VERSION;
    }

    /** Converts legacy unlock shapes to the current storage format. */
    public static CompoundTag retireLegacy(CompoundTag inventory, int capacity, int initialSlots) {
        CompoundTag result = new CompoundTag();
        result.m_128405_("SystemVersion", SYSTEM_VERSION);
        result.m_128405_("SchemaVersion", 3);
        result.m_128405_("StoredCapacity", capacity);
        // Only the unlock set carries over; the rebuilt tag has no entry lists.
        result.m_128385_("UnlockedSlots", permanentSlots(inventory, initialSlots).stream().toArray());
        return result;
    }

    public static BitSet permanentSlots(CompoundTag inventory, int initialSlots) {
        BitSet result = new BitSet();
        // 11 = int array tag, 3 = int tag
        if (inventory.m_128425_("UnlockedSlots", 11)) {
            for (int slot : inventory.m_128465_("UnlockedSlots")) {
                if (slot >= 0 && slot < PERMANENT_LIMIT) result.set(slot);
            }
        } else if (inventory.m_128425_("UnlockedMask", 3)) {
            int mask = inventory.m_128451_("UnlockedMask");
            // Bit n marks slot n, so a mask of 5 sets slots 0 and 2.
            for (int slot = 0; slot < PERMANENT_LIMIT; slot++) if ((mask & (1 << slot)) != 0) result.set(slot);
        } else if (inventory.m_128425_("UnlockedPages", 3)) {
            // Clamped to 0 to 6 pages; 4 pages sets slots 0 to 11.
            int pages = Math.max(0, Math.min(PERMANENT_LIMIT / NightCubeItemHandler.SLOTS_PER_PAGE, inventory.m_128451_("UnlockedPages")));
            result.set(0, pages * NightCubeItemHandler.SLOTS_PER_PAGE);
        } else {
            // With no recognized key, the initial count is claimed in unlock order from an empty
            // set.
            result.or(NightCubeUnlocks.allocate(PERMANENT_LIMIT, result, initialSlots));
        }
        return result;
    }
}
