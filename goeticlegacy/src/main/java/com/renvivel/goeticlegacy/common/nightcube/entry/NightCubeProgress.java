/*
 * Keeps a player's night cube progress in one compound of the player data under TAG_KEY, holding a
 * Version, an Entries compound keyed by entry id, and a Revision counter. Every public read and
 * write except revision first passes isSupported, so those methods neither read nor change a tree
 * with the wrong shape or version, and retireLegacy is the path that rebuilds such a tree. Writes
 * create missing parts through ensureWritable and ensureEntryWritable. Each successful change ends
 * with touch, so callers can compare revision values to see that progress changed.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class NightCubeProgress {
    public static final String TAG_KEY = "goeticlegacy:nightcube_progress";
    /**
     * Only stores carrying exactly this version pass isSupported, and retireLegacy writes it into
     * every store it rebuilds.
     */
    private static final int VERSION = 2;

    private NightCubeProgress() {
    }

    /**
     * Returns false and leaves the data alone when the stored Version already equals VERSION. For
     * any other value the whole subtree is replaced by an empty store with Revision 1, dropping
     * all unlocks and recorded conditions, and the method returns true.
     */
    public static boolean retireLegacy(CompoundTag playerData) {
        CompoundTag tag = playerData.m_128469_(TAG_KEY);
        if (tag.m_128451_("Version") == VERSION) {
            return false;
        }
        CompoundTag progress = new CompoundTag();
        progress.m_128405_("Version", VERSION);
        progress.m_128365_("Entries", new CompoundTag());
        progress.m_128356_("Revision", 1L);
        playerData.m_128365_(TAG_KEY, progress);
        return true;
    }

    /**
     * Validates the exact tree this store owns and rejects partially unreadable entries.
     */
    public static boolean isSupported(CompoundTag playerData) {
        // Having no store at all counts as supported, so a new player can be written to through
        // ensureWritable.
        if (!playerData.m_128441_(TAG_KEY)) return true;
        if (!playerData.m_128425_(TAG_KEY, 10)) return false;
        CompoundTag progress = playerData.m_128469_(TAG_KEY);
        // Version must be stored with the expected tag type and equal VERSION, so a store with
        // Version 1 or 3 is rejected as a whole.
        if (!progress.m_128425_("Version", 3) || progress.m_128451_("Version") != VERSION) return false;
        // Entries may be absent, but when present it must be a compound, and each key under it
        // must again hold a compound entry.
        if (progress.m_128441_("Entries") && !progress.m_128425_("Entries", 10)) return false;
        CompoundTag entries = progress.m_128469_("Entries");
        for (String key : entries.m_128431_()) {
            if (!entries.m_128425_(key, 10)) return false;
            CompoundTag entry = entries.m_128469_(key);
            if (entry.m_128441_("Unlocked") && !entry.m_128425_("Unlocked", 1)) return false;
            if (entry.m_128441_("Conditions")) {
                Tag conditions = entry.m_128423_("Conditions");
                // An empty Conditions list passes whatever its element type. A non-empty one must
                // hold the single element type that record writes, and one bad list makes the
                // whole store unsupported rather than being skipped.
                if (!(conditions instanceof ListTag list) || (!list.isEmpty() && list.m_7264_() != 8))
                    return false;
            }
        }
        return true;
    }

    public static boolean isUnlocked(CompoundTag playerData, String entryId) {
        return isSupported(playerData) && getEntry(playerData, entryId).m_128471_("Unlocked");
    }

    /**
     * Gives an empty set for an unsupported store, otherwise an unmodifiable set of the ids whose
     * Unlocked flag is set.
     */
    public static Set<String> unlocked(CompoundTag playerData) {
        if (!isSupported(playerData)) return Set.of();
        CompoundTag entries = playerData.m_128469_(TAG_KEY).m_128469_("Entries");
        Set<String> ids = new TreeSet<>();
        for (String id : entries.m_128431_()) {
            if (entries.m_128469_(id).m_128471_("Unlocked")) ids.add(id);
        }
        return Set.copyOf(ids);
    }

    public static boolean unlock(CompoundTag playerData, String entryId) {
        // An id that is already unlocked returns false without touching Revision, so true always
        // means exactly one revision step.
        if (!isSupported(playerData) || isUnlocked(playerData, entryId)) return false;
        CompoundTag progress = ensureWritable(playerData);
        CompoundTag entry = ensureEntryWritable(progress, entryId);
        entry.m_128379_("Unlocked", true);
        touch(progress);
        return true;
    }

    public static boolean record(CompoundTag playerData, String entryId, String conditionId) {
        if (!isSupported(playerData)) return false;
        // The duplicate check only reads, so recording a condition already present returns false
        // and leaves the tree and Revision unchanged.
        CompoundTag existing = getEntry(playerData, entryId);
        ListTag existingConditions = existing.m_128437_("Conditions", 8);
        for (int i = 0; i < existingConditions.size(); i++) {
            if (conditionId.equals(existingConditions.m_128778_(i))) return false;
        }

        CompoundTag progress = ensureWritable(playerData);
        CompoundTag entry = ensureEntryWritable(progress, entryId);
        // The list is copied, extended and put back under Conditions, so the entry holds the new
        // list whether or not one was stored before.
        ListTag conditions = entry.m_128437_("Conditions", 8).m_6426_();
        conditions.add(StringTag.m_129297_(conditionId));
        entry.m_128365_("Conditions", conditions);
        touch(progress);
        return true;
    }

    /**
     * Collects the recorded conditions into a set and checks that every required id is among them.
     * On a supported store an empty required set always passes; recorded {a, b} satisfies {a} but
     * not {a, c}.
     */
    public static boolean satisfies(CompoundTag playerData, String entryId, Set<String> required) {
        if (!isSupported(playerData)) return false;
        ListTag conditions = getEntry(playerData, entryId).m_128437_("Conditions", 8);
        Set<String> recorded = new HashSet<>();
        for (int i = 0; i < conditions.size(); i++) recorded.add(conditions.m_128778_(i));
        return recorded.containsAll(required);
    }

    /**
     * Removes the whole entry, so its Unlocked flag and its recorded conditions both go. An id
     * with no entry returns false.
     */
    public static boolean lock(CompoundTag playerData, String entryId) {
        if (!isSupported(playerData)) return false;
        CompoundTag progress = playerData.m_128469_(TAG_KEY);
        CompoundTag entries = progress.m_128469_("Entries");
        if (!entries.m_128441_(entryId)) return false;
        entries.m_128473_(entryId);
        touch(playerData.m_128469_(TAG_KEY));
        return true;
    }

    public static boolean reset(CompoundTag playerData) {
        if (!isSupported(playerData)) return false;
        CompoundTag progress = playerData.m_128469_(TAG_KEY);
        // An already empty Entries returns false, so a reset that changes nothing does not advance
        // Revision.
        if (progress.m_128469_("Entries").m_128456_()) return false;
        progress.m_128365_("Entries", new CompoundTag());
        touch(progress);
        return true;
    }

    /**
     * Skips the isSupported check, so it also answers for stores the other methods refuse.
     */
    public static long revision(CompoundTag playerData) {
        return playerData.m_128469_(TAG_KEY).m_128454_("Revision");
    }

    private static CompoundTag getEntry(CompoundTag playerData, String entryId) {
        return playerData.m_128469_(TAG_KEY).m_128469_("Entries").m_128469_(entryId);
    }

    /**
     * Creates the store with Version and an empty Entries when it is absent, and restores Entries
     * when only that is missing. It writes no Revision, so touch sets the first one.
     */
    private static CompoundTag ensureWritable(CompoundTag playerData) {
        if (!playerData.m_128441_(TAG_KEY)) {
            CompoundTag progress = new CompoundTag();
            progress.m_128405_("Version", VERSION);
            progress.m_128365_("Entries", new CompoundTag());
            playerData.m_128365_(TAG_KEY, progress);
        }
        CompoundTag progress = playerData.m_128469_(TAG_KEY);
        if (!progress.m_128441_("Entries")) progress.m_128365_("Entries", new CompoundTag());
        return progress;
    }

    private static CompoundTag ensureEntryWritable(CompoundTag progress, String entryId) {
        CompoundTag entries = progress.m_128469_("Entries");
        // Any value under the id that is not a compound is replaced by a fresh compound before it
        // is handed back for writing.
        if (!entries.m_128425_(entryId, 10)) entries.m_128365_(entryId, new CompoundTag());
        return entries.m_128469_(entryId);
    }

    private static void touch(CompoundTag progress) {
        // Raises the stored revision by one, so 4 becomes 5. Successful unlock, record, lock and
        // reset each call it once.
        progress.m_128356_("Revision", progress.m_128454_("Revision") + 1L);
    }
}
