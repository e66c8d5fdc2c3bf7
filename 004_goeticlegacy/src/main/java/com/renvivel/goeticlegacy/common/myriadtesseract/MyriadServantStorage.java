/*
 * Moves full Myriad servant records off the item into per-instance world data and leaves compact
 * summaries on the item, each carrying a record id. Entries are found through
 * MyriadStorageResolver for owner rows 0 to 3 and EsotericTesseractAdapter, and each summary's
 * RECORD_ID looks up the full payload in MyriadServantSavedData. ensureMigrated runs first in
 * syncMetadata and purgeProjections so that every entry is a summary before it is trusted. After
 * any change to a resolved storage, commit writes it back. compactItemTag produces a shrunken copy
 * of the whole item tag under a global servant cap.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryContainerPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps full Myriad servant records in world data; the item keeps only compact summaries that
 * point to them by record id.
 */
public final class MyriadServantStorage {
    /**
     * Key holding the UUID that links an item summary to its full record in world data.
     */
    public static final String RECORD_ID = "GLMyriadRecordId";
    // Marks items whose records have already been moved to world data.
    private static final String EXTERNAL_VERSION = "GLMyriadExternalVersion";
    /**
     * Same literal as MyriadSanctuaryPolicy.TAG_ORIGIN, kept separately, so the two must stay in
     * sync.
     */
    private static final String ORIGIN_TAG = "GLMyriadOrigin";
    // Mirrors MyriadSanctuaryPolicy.TAG_UNIT_BLOCKED.
    private static final String UNIT_BLOCKED_TAG = "goeticlegacy.myriad_unprotected";
    /**
     * Items whose EXTERNAL_VERSION is at least this value are treated as already migrated.
     */
    private static final int CURRENT_VERSION = 1;
    /**
     * A single bound that spans internal storage and all extension stacks in compactItemTag.
     */
    private static final int MAX_SHARED_RECORDS = 512;
    /**
     * Cap on non-summary scalar keys copied into a summary, taken in sorted key order.
     */
    private static final int MAX_EXTRA_SCALARS = 8;
    /**
     * Keys always attempted when summarizing, with strings limited to 512 characters; all other
     * keys count against MAX_EXTRA_SCALARS.
     */
    private static final Set<String> SUMMARY_KEYS = Set.of(
            "ServantType", "Invulnerable", "Silent", "NoGravity", "CanUpdate", "CustomName",
            "Huge", "Large", "Big", "Health", "GLMyriadMaxHealth", "GLMyriadStoredAt",
            "GLMyriadRecoveryUntil", "GLMyriadWounded", "LifeTicks", "Owner", "OwnerUUID",
            "PersistenceRequired", "NoAI", "LeftHanded", "GLMyriadLocalSlot",
            "GLMyriadEntityUUID", "GLMyriadRecordId");

    private MyriadServantStorage() {
    }

    /**
     * Any stack that is not a Myriad returns without effect.
     */
    public static void ensureMigrated(ServerLevel level, ItemStack myriad) {
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem)) {
            return;
        }
        UUID instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad);
        MyriadServantSavedData saved = MyriadServantSavedData.get(level, instanceId);
        CompoundTag root = myriad.m_41784_();
        // Computed once before the loops. On a migrated item, a summary whose id is missing from
        // world data is dropped as an orphan. On an unmigrated item, the embedded payload becomes
        // the new record.
        boolean alreadyExternal = root.m_128451_(EXTERNAL_VERSION) >= CURRENT_VERSION;
        boolean changed = false;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(myriad, owner);
            if (resolved == null) {
                continue;
            }
            boolean ownerChanged = false;
            // Iterates over a copy because entries are removed or replaced in the storage during
            // the loop.
            for (EsotericTesseractAdapter.Entry entry
                    : new ArrayList<>(EsotericTesseractAdapter.entries(resolved.storage()))) {
                // Works on a copy so that stamping the id and slot does not alter the stored entry
                // before it is replaced.
                CompoundTag payload = entry.data().m_6426_();
                boolean hasRecordId = payload.m_128403_(RECORD_ID);
                // Entries without an id get a fresh random one, so a payload without an id always
                // becomes a new record.
                UUID recordId = hasRecordId ? payload.m_128342_(RECORD_ID) : UUID.randomUUID();
                if (!saved.contains(recordId)) {
                    if (hasRecordId && alreadyExternal) {
                        // A summary whose record is missing from world data is removed; payloads
                        // of items not yet migrated are stored instead.
                        resolved.storage().m_128473_(entry.key());
                        ownerChanged = true;
                        continue;
                    }
                    // The id and the entry's start slot go into the full payload before saving, so
                    // the record alone carries both.
                    payload.m_128362_(RECORD_ID, recordId);
                    payload.m_128405_("GLMyriadLocalSlot", entry.start());
                    saved.putRecord(recordId, payload);
                }
                // Every surviving entry is rewritten as a summary even when its record already
                // existed. As a result, any owner that has entries is marked changed and committed
                // on every call.
                CompoundTag summary = compactRecord(payload, recordId);
                summary.m_128405_("GLMyriadLocalSlot", entry.start());
                resolved.storage().m_128365_(entry.key(), summary);
                ownerChanged = true;
            }
            if (ownerChanged) {
                resolved.commit();
                changed = true;
            }
        }
        // The stamp is set even when nothing changed, so an item with no entries is still marked
        // migrated. The inequality also rewrites a stamp above CURRENT_VERSION back to 1.
        if (changed || root.m_128451_(EXTERNAL_VERSION) != CURRENT_VERSION) {
            root.m_128405_(EXTERNAL_VERSION, CURRENT_VERSION);
        }
    }

    /**
     * Writes the new id into the caller's payload as a side effect; no summary is placed on the
     * item here.
     */
    public static UUID put(ServerLevel level, ItemStack myriad, CompoundTag payload) {
        UUID recordId = UUID.randomUUID();
        payload.m_128362_(RECORD_ID, recordId);
        data(level, myriad).putRecord(recordId, payload);
        return recordId;
    }

    @Nullable
    public static CompoundTag get(ServerLevel level, ItemStack myriad, CompoundTag summary) {
        if (!summary.m_128403_(RECORD_ID)) {
            return null;
        }
        return data(level, myriad).getRecord(summary.m_128342_(RECORD_ID));
    }

    /**
     * Summaries without an id are ignored, and the item entry itself stays in place.
     */
    public static void remove(ServerLevel level, ItemStack myriad, CompoundTag summary) {
        if (summary.m_128403_(RECORD_ID)) {
            data(level, myriad).removeRecord(summary.m_128342_(RECORD_ID));
        }
    }

    public static CompoundTag summary(CompoundTag payload, UUID recordId) {
        return compactRecord(payload, recordId);
    }

    /**
     * Copies each summary's local slot and unit-blocked flag into its stored record.
     */
    public static void syncMetadata(ServerLevel level, ItemStack myriad) {
        // Migration first, so every entry is a summary with a record id before records are edited.
        ensureMigrated(level, myriad);
        MyriadServantSavedData saved = data(level, myriad);
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(myriad, owner);
            if (resolved == null) {
                continue;
            }
            // The summary is the source of truth: for example, a summary at start 5 without the
            // flag sets the record's slot to 5 and its flag to false.
            for (EsotericTesseractAdapter.Entry entry : EsotericTesseractAdapter.entries(resolved.storage())) {
                if (!entry.data().m_128403_(RECORD_ID)) {
                    continue;
                }
                UUID id = entry.data().m_128342_(RECORD_ID);
                CompoundTag payload = saved.getRecord(id);
                // Entries whose record is missing are skipped, not removed.
                if (payload == null) {
                    continue;
                }
                payload.m_128405_("GLMyriadLocalSlot", entry.start());
                MyriadSanctuaryPolicy.setUnitBlocked(payload,
                        MyriadSanctuaryPolicy.isUnitBlocked(entry.data()));
                // getRecord returned a copy, so the edit must be put back to persist and to mark
                // the data dirty.
                saved.putRecord(id, payload);
            }
        }
    }

    /**
     * Removes projection records from world data together with their summaries on the item.
     */
    public static boolean purgeProjections(ServerLevel level, ItemStack myriad) {
        ensureMigrated(level, myriad);
        boolean changed = false;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(myriad, owner);
            if (resolved == null) {
                continue;
            }
            boolean ownerChanged = false;
            for (EsotericTesseractAdapter.Entry entry : new ArrayList<>(EsotericTesseractAdapter.entries(
                    resolved.storage()))) {
                // Both the world record and the item entry are removed; entries whose record is
                // missing give a null payload and are kept.
                CompoundTag payload = get(level, myriad, entry.data());
                if (payload != null && PhylacteryContainerPolicy.isProjectionRecord(payload)) {
                    remove(level, myriad, entry.data());
                    resolved.storage().m_128473_(entry.key());
                    ownerChanged = true;
                }
            }
            if (ownerChanged) {
                resolved.commit();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns a copy of the item tag in which every stored servant, in the internal storage and in
     * the extension stacks, is reduced to its summary. Servants beyond {@link #MAX_SHARED_RECORDS}
     * are dropped.
     */
    public static CompoundTag compactItemTag(@Nullable CompoundTag source) {
        // A null tag yields an empty tag rather than null.
        if (source == null) {
            return new CompoundTag();
        }
        CompoundTag root = source.m_6426_();
        // A one-element array shared by every compactStorage call, so the cap counts internal
        // storage first and then each extension.
        int[] remaining = {MAX_SHARED_RECORDS};
        if (root.m_128425_("InternalTesseract", 10)) {
            root.m_128365_("InternalTesseract", compactStorage(root.m_128469_("InternalTesseract"), remaining));
        }
        CompoundTag extensions = root.m_128469_("Extensions");
        // Each extension is a serialized stack whose own tag holds a storage; stacks without a tag
        // compound are copied unchanged.
        for (String key : new ArrayList<>(extensions.m_128431_())) {
            CompoundTag serializedStack = extensions.m_128469_(key).m_6426_();
            if (serializedStack.m_128425_("tag", 10)) {
                serializedStack.m_128365_("tag", compactStorage(serializedStack.m_128469_("tag"), remaining));
            }
            extensions.m_128365_(key, serializedStack);
        }
        root.m_128365_("Extensions", extensions);
        return root;
    }

    /**
     * Uncapped variant for compacting a single storage.
     */
    static CompoundTag compactStorage(CompoundTag storage) {
        return compactStorage(storage, new int[] {Integer.MAX_VALUE});
    }

    private static CompoundTag compactStorage(CompoundTag storage, int[] remaining) {
        CompoundTag result = storage.m_6426_();
        // Sorted keys decide which servants are dropped once the cap is hit: the latest in string
        // order go first, and Servant_10 sorts before Servant_2.
        List<String> keys = result.m_128431_().stream().sorted().toList();
        for (String key : keys) {
            if (!key.startsWith("Servant_") || !result.m_128425_(key, 10)) {
                continue;
            }
            // Post-decrement: with 1 remaining, this servant is kept and the counter falls to 0,
            // so the next servant is removed.
            if (remaining[0]-- <= 0) {
                result.m_128473_(key);
                continue;
            }
            CompoundTag payload = result.m_128469_(key);
            // Payloads without an id produce summaries without one.
            UUID recordId = payload.m_128403_(RECORD_ID) ? payload.m_128342_(RECORD_ID) : null;
            result.m_128365_(key, compactRecord(payload, recordId));
        }
        return result;
    }

    /**
     * Builds a fresh tag in this order: summary keys, then up to eight other scalar keys with
     * names of at most 64 characters and strings of at most 128, then only the origin and blocked
     * markers from ForgeData, then the record id.
     */
    private static CompoundTag compactRecord(CompoundTag payload, @Nullable UUID recordId) {
        CompoundTag result = new CompoundTag();
        for (String key : SUMMARY_KEYS) {
            copyBoundedScalar(payload, result, key, 512);
        }
        int extras = 0;
        for (String key : payload.m_128431_().stream().sorted().toList()) {
            // Only successful copies count toward the limit, so rejected compounds or long strings
            // do not use up one of the eight slots.
            if (extras >= MAX_EXTRA_SCALARS || SUMMARY_KEYS.contains(key) || key.length() > 64) {
                continue;
            }
            if (copyBoundedScalar(payload, result, key, 128)) {
                extras++;
            }
        }
        CompoundTag forgeData = payload.m_128469_("ForgeData");
        CompoundTag compactForgeData = new CompoundTag();
        if (forgeData.m_128425_(ORIGIN_TAG, 8)) {
            compactForgeData.m_128359_(ORIGIN_TAG, forgeData.m_128461_(ORIGIN_TAG));
        }
        if (forgeData.m_128471_(UNIT_BLOCKED_TAG)) {
            compactForgeData.m_128379_(UNIT_BLOCKED_TAG, true);
        }
        // ForgeData appears only when a marker is present, and the blocked flag is written only
        // when it is true.
        if (!compactForgeData.m_128456_()) {
            result.m_128365_("ForgeData", compactForgeData);
        }
        // Written last, so any GLMyriadRecordId copied from the payload is overwritten by the
        // supplied id.
        if (recordId != null) {
            result.m_128362_(RECORD_ID, recordId);
        }
        return result;
    }

    // Copies only scalar tags, short int arrays and strings up to maxStringLength.
    private static boolean copyBoundedScalar(CompoundTag source, CompoundTag target, String key, int maxStringLength) {
        Tag value = source.m_128423_(key);
        // Missing keys are refused, as are compound, list, byte array and long array tags.
        if (value == null || value.m_7060_() == 10 || value.m_7060_() == 9
                || value.m_7060_() == 7 || value.m_7060_() == 12) {
            return false;
        }
        // Int arrays longer than four are refused, which still admits a UUID stored as four ints.
        if (value.m_7060_() == 11 && ((IntArrayTag) value).size() > 4) {
            return false;
        }
        if (value.m_7060_() == 8 && value.m_7916_().length() > maxStringLength) {
            return false;
        }
        // Copies the value so the summary and the payload share no mutable tag.
        target.m_128365_(key, value.m_6426_());
        return true;
    }

    /**
     * World data is found by the instance id from getOrCreateInstanceId.
     */
    private static MyriadServantSavedData data(ServerLevel level, ItemStack myriad) {
        return MyriadServantSavedData.get(level, MyriadTesseractItem.getOrCreateInstanceId(myriad));
    }
}
