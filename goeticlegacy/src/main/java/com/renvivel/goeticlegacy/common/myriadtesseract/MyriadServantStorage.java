/*
 * Keeps full servant records in saved data for each item, keyed by a random record UUID, while the
 * item's owner rosters hold only compact summaries that carry that id. ensureMigrated moves full
 * records still on the item into saved data and rewrites each roster entry as a summary.
 * syncMetadata and purgeProjections call it before doing their own work. put, get and remove link
 * a summary to its record through RECORD_ID. compactItemTag and compactStorage shrink a copy of an
 * item tag under an entry-count budget and a byte budget.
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

public final class MyriadServantStorage {
    /**
     * Key of the UUID that links a roster summary to its record in saved data.
     */
    public static final String RECORD_ID = "GLMyriadRecordId";

    /**
     * Item-tag key of the migration version already applied.
     */
    private static final String EXTERNAL_VERSION = "GLMyriadExternalVersion";
    /**
     * These match MyriadSanctuaryPolicy's origin and unit-blocked keys, so summaries keep the
     * markers that sanctuary checks read.
     */
    private static final String ORIGIN_TAG = "GLMyriadOrigin";
    private static final String UNIT_BLOCKED_TAG = "goeticlegacy.myriad_unprotected";
    private static final int CURRENT_VERSION = 1;
    /**
     * Budgets for compactItemTag across the whole tag: 512 servant entries and 768 KiB of
     * estimated summary size.
     */
    private static final int MAX_SHARED_RECORDS = 512;
    private static final int MAX_SHARED_ROSTER_BYTES = 768 * 1024;
    private static final int MAX_EXTRA_SCALARS = 8;
    /**
     * Scalar fields kept in every summary when present, with strings allowed up to 512 characters.
     */
    private static final Set<String> SUMMARY_KEYS = Set.of(
            "ServantType", "Invulnerable", "Silent", "NoGravity", "CanUpdate",
            "CustomName", "Huge", "Large", "Big", "Health", "GLMyriadMaxHealth",
            "GLMyriadStoredAt", "GLMyriadRecoveryUntil", "GLMyriadWounded", "LifeTicks",
            "Owner", "OwnerUUID", "PersistenceRequired", "NoAI", "LeftHanded",
            "GLMyriadLocalSlot", "GLMyriadEntityUUID", RECORD_ID);
    /**
     * Preview fields kept under a tighter limit of 32 characters per string.
     */
    private static final Set<String> PREVIEW_KEYS = Set.of(
            "StatueSkin", "StatueAppearance", "StatueGlow", "StatuePhaseTwo",
            "StatueState", "StatueDataVersion", "StatueProfile", "CavalryTier", "CavalryDismounted");

    private MyriadServantStorage() {
    }

    /**
     * Moves full servant records from each owner roster into the saved data and leaves
     * compact summaries on the item. Entries of an already migrated item whose record
     * is missing are dropped.
     */
    public static void ensureMigrated(ServerLevel level, ItemStack myriad) {
        if (!(myriad.m_41720_() instanceof MyriadTesseractItem)) {
            return;
        }
        UUID instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad);
        MyriadServantSavedData data = MyriadServantSavedData.get(level, instanceId);
        CompoundTag root = myriad.m_41784_();
        // On an item already at the current version, an entry with an id but no saved record is
        // stale.
        boolean alreadyExternal = root.m_128451_(EXTERNAL_VERSION) >= CURRENT_VERSION;
        boolean changed = false;
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(myriad, owner);
            if (resolved == null) {
                continue;
            }
            boolean ownerChanged = false;
            // Iterates over a copy because entries are removed or replaced in the roster during
            // the loop.
            for (EsotericTesseractAdapter.Entry entry : new ArrayList<>(EsotericTesseractAdapter.entries(resolved.storage()))) {
                CompoundTag serialized = entry.data().m_6426_();
                boolean hadId = serialized.m_128403_(RECORD_ID);
                // Entries without an id get a new random one.
                UUID id = hadId ? serialized.m_128342_(RECORD_ID) : UUID.randomUUID();
                // There are three cases: the record is already saved, so only the summary is
                // rebuilt; an id is present on a migrated item but the record is gone, so the
                // entry is dropped; otherwise this entry becomes the stored full record, along
                // with its local slot.
                if (!data.contains(id)) {
                    if (hadId && alreadyExternal) {
                        resolved.storage().m_128473_(entry.key());
                        ownerChanged = true;
                        continue;
                    } else {
                        serialized.m_128362_(RECORD_ID, id);
                        serialized.m_128405_("GLMyriadLocalSlot", entry.start());
                        data.putRecord(id, serialized);
                    }
                }
                // The summary is built from the saved record rather than the roster entry.
                CompoundTag full = data.getRecord(id);
                CompoundTag neutral = compactRecord(full, id);
                // The blocked flag comes from the roster entry and overrides whatever
                // compactRecord copied from the saved record.
                MyriadSanctuaryPolicy.setUnitBlocked(neutral, MyriadSanctuaryPolicy.isUnitBlocked(serialized));
                neutral.m_128405_("GLMyriadLocalSlot", entry.start());
                resolved.storage().m_128365_(entry.key(), neutral);
                // Every surviving entry is rewritten, so any roster with entries gets committed.
                ownerChanged = true;
            }
            if (ownerChanged) {
                resolved.commit();
                changed = true;
            }
        }
        // The version is written when anything changed or the stored value differs, which also
        // stamps items with empty rosters.
        if (changed || root.m_128451_(EXTERNAL_VERSION) != CURRENT_VERSION) {
            root.m_128405_(EXTERNAL_VERSION, CURRENT_VERSION);
        }
    }

    public static UUID put(ServerLevel level, ItemStack myriad, CompoundTag serialized) {
        // Each call makes a new id; the id is also written into the tag that is passed in.
        UUID id = UUID.randomUUID();
        serialized.m_128362_(RECORD_ID, id);
        data(level, myriad).putRecord(id, serialized);
        return id;
    }

    @Nullable
    public static CompoundTag get(ServerLevel level, ItemStack myriad, CompoundTag summary) {
        // Returns null when the summary has no id; otherwise it returns what saved data holds,
        // which may itself be null.
        return summary.m_128403_(RECORD_ID)
                ? data(level, myriad).getRecord(summary.m_128342_(RECORD_ID)) : null;
    }

    public static void remove(ServerLevel level, ItemStack myriad, CompoundTag summary) {
        if (summary.m_128403_(RECORD_ID)) {
            data(level, myriad).removeRecord(summary.m_128342_(RECORD_ID));
        }
    }

    public static CompoundTag summary(CompoundTag full, UUID id) {
        return compactRecord(full, id);
    }

    /**
     * Copies the roster side's local slot and blocked flag back into the full records, the reverse
     * of ensureMigrated; entries with no saved record are skipped.
     */
    public static void syncMetadata(ServerLevel level, ItemStack myriad) {
        ensureMigrated(level, myriad);
        MyriadServantSavedData data = data(level, myriad);
        for (int owner = 0; owner < 4; owner++) {
            MyriadStorageResolver.Resolved resolved = MyriadStorageResolver.resolveOwner(myriad, owner);
            if (resolved == null) {
                continue;
            }
            for (EsotericTesseractAdapter.Entry entry : EsotericTesseractAdapter.entries(resolved.storage())) {
                if (!entry.data().m_128403_(RECORD_ID)) {
                    continue;
                }
                UUID id = entry.data().m_128342_(RECORD_ID);
                CompoundTag full = data.getRecord(id);
                if (full == null) {
                    continue;
                }
                full.m_128405_("GLMyriadLocalSlot", entry.start());
                MyriadSanctuaryPolicy.setUnitBlocked(full, MyriadSanctuaryPolicy.isUnitBlocked(entry.data()));
                data.putRecord(id, full);
            }
        }
    }

    /**
     * Removes each servant entry that counts as a projection, judged on either the summary or the
     * full record. Both the saved record and the roster key are deleted. Returns true when any
     * roster was committed.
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
            for (String key : new ArrayList<>(resolved.storage().m_128431_())) {
                if (!key.startsWith("Servant_")) {
                    continue;
                }
                CompoundTag summary = resolved.storage().m_128469_(key);
                CompoundTag full = get(level, myriad, summary);
                if (!PhylacteryContainerPolicy.isProjectionRecord(summary)
                        && (full == null || !PhylacteryContainerPolicy.isProjectionRecord(full))) {
                    continue;
                }
                remove(level, myriad, summary);
                resolved.storage().m_128473_(key);
                ownerChanged = true;
            }
            if (ownerChanged) {
                resolved.commit();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns a reduced copy of an item tag: loot storage is removed, and the internal roster and
     * each extension's tag are cut down to summaries. A null baseline gives an empty tag.
     */
    public static CompoundTag compactItemTag(@Nullable CompoundTag baseline) {
        if (baseline == null) {
            return new CompoundTag();
        }
        CompoundTag result = baseline.m_6426_();
        result.m_128473_("LootStorage");
        // One shared array holds the remaining entries and remaining bytes, so both limits span
        // all rosters; compactStorage decrements it in place.
        int[] counts = { MAX_SHARED_RECORDS, MAX_SHARED_ROSTER_BYTES };
        if (result.m_128425_("InternalTesseract", Tag.TAG_COMPOUND)) {
            result.m_128365_("InternalTesseract",
                    compactStorage(result.m_128469_("InternalTesseract"), counts));
        }
        CompoundTag extensions = result.m_128469_("Extensions");
        for (String key : new ArrayList<>(extensions.m_128431_())) {
            CompoundTag stored = extensions.m_128469_(key).m_6426_();
            if (stored.m_128425_("tag", Tag.TAG_COMPOUND)) {
                stored.m_128365_("tag", compactStorage(stored.m_128469_("tag"), counts));
            }
            extensions.m_128365_(key, stored);
        }
        result.m_128365_("Extensions", extensions);
        return result;
    }

    static CompoundTag compactStorage(CompoundTag source) {
        // Variant with no budget limits.
        return compactStorage(source, new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE });
    }

    private static CompoundTag compactStorage(CompoundTag source, int[] budgets) {
        CompoundTag result = source.m_6426_();
        // Keys are processed in sorted order, so the same entries survive the budget on every run.
        List<String> keys = result.m_128431_().stream().sorted().toList();
        for (String key : keys) {
            if (!key.startsWith("Servant_")
                    || !result.m_128425_(key, Tag.TAG_COMPOUND)) {
                continue;
            }
            // Post-decrement: with a budget of 2, the first two servant keys pass and the third is
            // removed.
            if (budgets[0]-- <= 0) {
                result.m_128473_(key);
                continue;
            }
            CompoundTag full = result.m_128469_(key);
            UUID id = full.m_128403_(RECORD_ID) ? full.m_128342_(RECORD_ID) : null;
            CompoundTag summary = compactRecord(full, id);
            // Estimated cost is the summary's size plus 64 plus two per key character. Example: a
            // 300-byte summary under Servant_1 costs 300+64+18 = 382. An entry that does not fit
            // is dropped, but a smaller one later may still fit.
            int size = summary.m_263179_() + 64 + key.length() * 2;
            if (size > budgets[1]) {
                result.m_128473_(key);
            } else {
                budgets[1] -= size;
                result.m_128365_(key, summary);
            }
        }
        return result;
    }

    /** Builds a summary of bounded scalar fields plus the origin and blocked markers. */
    private static CompoundTag compactRecord(CompoundTag source, @Nullable UUID id) {
        CompoundTag result = new CompoundTag();
        for (String key : SUMMARY_KEYS) {
            copyBoundedScalar(source, result, key, 512);
        }
        for (String key : PREVIEW_KEYS) {
            copyBoundedScalar(source, result, key, 32);
        }
        int extras = 0;
        // After the fixed keys, up to eight other scalar keys with names of at most 64 characters
        // are copied in sorted order; only copies that succeed count toward the eight.
        for (String key : source.m_128431_().stream().sorted().toList()) {
            if (extras >= MAX_EXTRA_SCALARS || SUMMARY_KEYS.contains(key) || PREVIEW_KEYS.contains(key)
                    || key.length() > 64) {
                continue;
            }
            if (copyBoundedScalar(source, result, key, 128)) {
                extras++;
            }
        }
        // Only the origin and blocked markers survive from ForgeData, and ForgeData is added only
        // when at least one is present.
        CompoundTag originalForge = source.m_128469_("ForgeData");
        CompoundTag forge = new CompoundTag();
        if (originalForge.m_128425_(ORIGIN_TAG, Tag.TAG_STRING)) {
            forge.m_128359_(ORIGIN_TAG, originalForge.m_128461_(ORIGIN_TAG));
        }
        // Only a true flag is copied, since a false flag reads the same as an absent one.
        if (originalForge.m_128471_(UNIT_BLOCKED_TAG)) {
            forge.m_128379_(UNIT_BLOCKED_TAG, true);
        }
        if (!forge.m_128456_()) {
            result.m_128365_("ForgeData", forge);
        }
        if (id != null) {
            result.m_128362_(RECORD_ID, id);
        }
        return result;
    }

    /**
     * Copies a value only if it is a scalar. Compounds, lists, byte arrays and long arrays are
     * refused; int arrays pass only up to 4 entries, the size of a UUID; strings pass only up to
     * the given length. Returns whether it copied.
     */
    private static boolean copyBoundedScalar(CompoundTag source, CompoundTag target,
                                             String key, int maxStringLength) {
        Tag value = source.m_128423_(key);
        if (value == null || value.m_7060_() == Tag.TAG_COMPOUND
                || value.m_7060_() == Tag.TAG_LIST || value.m_7060_() == Tag.TAG_BYTE_ARRAY
                || value.m_7060_() == Tag.TAG_LONG_ARRAY) {
            return false;
        }
        if ((value.m_7060_() == Tag.TAG_INT_ARRAY && ((IntArrayTag) value).size() > 4)
                || (value.m_7060_() == Tag.TAG_STRING && value.m_7916_().length() > maxStringLength)) {
            return false;
        }
        target.m_128365_(key, value.m_6426_());
        return true;
    }

    private static MyriadServantSavedData data(ServerLevel level, ItemStack myriad) {
        // Saved data is keyed by the item's instance id, which is created on the item if absent.
        return MyriadServantSavedData.get(level, MyriadTesseractItem.getOrCreateInstanceId(myriad));
    }
}
