/*
 * Holds one Night Cube's slot inventory, sized in whole pages of three slots, along with two
 * layers of unlock state and a per-slot entry loadout. Permanent unlocks live in one BitSet and
 * stay below NightCubeStorage.PERMANENT_LIMIT. refreshUnlocks rebuilds the temporary set from the
 * current contents and player through NightCubeUnlocks.resolve, and queries read the union of the
 * two sets. Entry ids and their disabled feature sit in parallel arrays indexed by slot. Entries
 * that fit no free functional slot are kept in an overflow list so a save and load round trip
 * keeps them. Saving and loading cover unlocks and entries but not item stacks, and older tags are
 * first rebuilt by NightCubeStorage.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.util.LichHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * ItemStackHandler extension representing one Night Cube's local slot inventory.
 * Supports up to {@link #MAX_CAPACITY} slots in pages of {@link #SLOTS_PER_PAGE}
 * contiguous slots each, with per-slot unlock state tracked in {@link BitSet}s.
 */
public class NightCubeItemHandler extends ItemStackHandler {

    /**
     * One slot per lane per page, so page counts multiply or divide by this value and
     * toPhysicalSlot uses it as the stride.
     */
    public static final int SLOTS_PER_PAGE = 3;
    /**
     * Upper bound applied by normalizeCapacity: 60 / 3 allows at most 20 pages.
     */
    public static final int MAX_CAPACITY = 60;
    public static final int MAX_LEGACY_SLOTS = 90;

    // Lane offsets within each 3-slot page.
    public static final int OFFSET_SPELLSTONE = 0;
    public static final int OFFSET_SCROLL = 1;
    public static final int OFFSET_BOOK = 2;

    /**
     * NightCubeStorage reads the same literal key when it rebuilds the permanent set.
     */
    private static final String UNLOCKED_SLOTS_TAG = "UnlockedSlots";

    /**
     * Every path that sets bits here keeps them below PERMANENT_LIMIT (18), but not always below
     * functionalSlotCount, so readers slice to the capacity.
     */
    private final BitSet permanentUnlocked = new BitSet();
    /**
     * Holds only bonus-opened slots and is kept disjoint from permanentUnlocked by andNot, so a
     * slot present in both counts as permanent.
     */
    private final BitSet temporaryUnlocked = new BitSet();
    /**
     * Always a positive multiple of 3 no larger than 60; this is the bounds check for every
     * slot-indexed accessor.
     */
    private final int functionalSlotCount;
    /**
     * Indexed by slot, where null means no entry; in the companion array null means enabled,
     * "__ALL__" means fully disabled and any other string names one disabled feature.
     */
    private final String[] entryLoadout;
    private final String[] entryDisabledFeatures;
    /**
     * Entries whose slot is at or beyond the capacity, or whose slot was already taken on load;
     * they are only written back out, and setEntryLoadout and clearEntryLoadout drop any record
     * for the slot they touch.
     */
    private final List<EntryOverflowRecord> entryOverflow = new ArrayList<>();

    private record EntryOverflowRecord(int slot, String entry, String disabledFeature) {}

    /**
     * Standard constructor — creates a handler sized to the Night Cube's configured page limit.
     */
    public NightCubeItemHandler() {
        // For example, maxPages 5 gives 15 slots, and that value is still clamped by
        // normalizeCapacity.
        this((Config.NIGHT_CUBE.maxPages.get() * SLOTS_PER_PAGE));
    }

    public NightCubeItemHandler(int capacitySlots) {
        this(normalizeCapacity(capacitySlots), true);
    }

    private NightCubeItemHandler(int normalizedCapacity, boolean applyInitial) {
        super(normalizedCapacity);
        this.functionalSlotCount = normalizedCapacity;
        this.entryLoadout = new String[normalizedCapacity];
        this.entryDisabledFeatures = new String[normalizedCapacity];
        if (applyInitial) applyInitialUnlock();
    }

    /**
     * Rounds down to whole pages and clamps to 1..20 pages: 10 slots gives 3 pages (9 slots), 0 or
     * 2 gives 1 page (3 slots), and 100 gives 20 pages (60 slots).
     */
    private static int normalizeCapacity(int capacitySlots) {
        int pages = Math.min(MAX_CAPACITY / SLOTS_PER_PAGE, Math.max(1, capacitySlots / SLOTS_PER_PAGE));
        return pages * SLOTS_PER_PAGE;
    }

    private void applyInitialUnlock() {
        int slotCount = Config.NIGHT_CUBE.initialUnlockedSlots.get();
        // Sets slots from 0 up to the smallest of the configured count, the capacity and
        // PERMANENT_LIMIT: a config of 6 with 60 slots unlocks 0-5, a config of 30 unlocks 0-17,
        // and a negative config unlocks nothing.
        for (int i = 0; i < slotCount && i < Math.min(functionalSlotCount, NightCubeStorage.PERMANENT_LIMIT); i++) permanentUnlocked.set(i);
    }

    public int getFunctionalSlotCount() {
        return functionalSlotCount;
    }

    private boolean isFunctionalSlot(int slot) {
        return slot >= 0 && slot < functionalSlotCount;
    }

    // --- State Query Helpers for Slots ---

    /**
     * Returns whether the physical slot index is within the valid range and contains a non-empty ItemStack.
     *
     * @param physicalSlot flat slot index
     */
    public boolean hasStackInSlot(int physicalSlot) {
        // Bounds against getSlots rather than functionalSlotCount; the constructor sizes both to
        // the same normalized value.
        return physicalSlot >= 0 && physicalSlot < this.getSlots() && !this.getStackInSlot(physicalSlot).m_41619_();
    }

    /**
     * Returns whether slot is permanently unlocked or currently boosted open.
     *
     * @param physicalSlot flat slot index
     */
    public boolean isSlotUnlocked(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        // Temporary bits reflect only the most recent refreshUnlocks or applyUnlockSnapshot call,
        // so this can be stale until one of them runs.
        return permanentUnlocked.get(physicalSlot) || temporaryUnlocked.get(physicalSlot);
    }

    public boolean isPermanentlyUnlocked(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) && permanentUnlocked.get(physicalSlot);
    }

    public String getEntryId(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? entryLoadout[physicalSlot] : null;
    }

    public boolean isEntryDisabled(int physicalSlot) {
        // Only the whole-entry marker counts here; an entry with one named feature disabled
        // reports false.
        return "__ALL__".equals(getEntryDisabledFeature(physicalSlot));
    }

    @Nullable
    public String getEntryDisabledFeature(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? entryDisabledFeatures[physicalSlot] : null;
    }

    /**
     * Returns false for an out-of-range slot, a null or blank id, or when both the id and the
     * disabled marker already match; passing disabled=false also clears any single named feature.
     */
    public boolean setEntryLoadout(int physicalSlot, String entryId, boolean disabled) {
        if (!isFunctionalSlot(physicalSlot) || entryId == null || entryId.isBlank()) return false;
        String disabledFeature = disabled ? "__ALL__" : null;
        if (entryId.equals(entryLoadout[physicalSlot])
                && java.util.Objects.equals(disabledFeature, entryDisabledFeatures[physicalSlot]))
            return false;
        // Drops overflow records for this slot so a later save does not write them next to the new
        // entry.
        entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        entryLoadout[physicalSlot] = entryId;
        entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    public boolean clearEntryLoadout(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        if (entryLoadout[physicalSlot] == null) return false;
        entryLoadout[physicalSlot] = null;
        entryDisabledFeatures[physicalSlot] = null;
        entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        return true;
    }

    public boolean setEntryDisabled(int physicalSlot, boolean disabled) {
        return setEntryDisabledFeature(physicalSlot, disabled ? "__ALL__" : null);
    }

    /**
     * A blank feature is treated as null, which means re-enabling; the return value reports
     * whether the stored value changed.
     */
    public boolean setEntryDisabledFeature(int physicalSlot, @Nullable String disabledFeature) {
        String entryId = getEntryId(physicalSlot);
        if (disabledFeature != null && disabledFeature.isBlank()) disabledFeature = null;
        // The entry-id check short-circuits first, and getEntryId returns null for an out-of-range
        // slot, so the array below is never indexed out of bounds.
        if (entryId == null || entryId.isBlank()
                || java.util.Objects.equals(entryDisabledFeatures[physicalSlot], disabledFeature)) return false;
        entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    /**
     * Returns true if every physical slot in this handler is currently permanently unlocked.
     */
    public boolean isFullyUnlocked() {
        // nextClearBit gives the first unset index; if it is at or past the capacity, slots
        // 0..capacity-1 are all set, for example capacity 6 with bits 0-5 gives 6. Above 18 slots
        // this cannot hold, because permanent bits stop at 17.
        return permanentUnlocked.nextClearBit(0) >= functionalSlotCount;
    }

    /**
     * Returns true if every functional slot is currently unlocked or temporarily boosted open.
     */
    public boolean isFullyAccessible(@Nullable Player player) {
        // Refreshes first so the answer reflects the player's current contents rather than the
        // last cached temporary set.
        refreshUnlocks(player);
        return getEffectiveUnlocked().nextClearBit(0) >= functionalSlotCount;
    }

    public BitSet getEffectiveUnlocked() {
        // Slicing removes permanent bits beyond the capacity; the result is a new BitSet, so
        // callers may modify it.
        BitSet effective = permanentUnlocked.get(0, functionalSlotCount);
        effective.or(temporaryUnlocked);
        return effective;
    }

    public void refreshUnlocks(@Nullable Player player) {
        // Lich bonus slots apply only with a non-null player, the config switch on and a positive
        // lich check; otherwise the base is 0.
        int identity = player != null
                && Config.NIGHT_CUBE.enableLichBonusSlots.get()
                && LichHelper.isLich(player)
                ? Config.NIGHT_CUBE.lichBonusSlotCount.get()
                : 0;
        // Entries are pruned in this local snapshot before the resolver sees them, so pruned slots
        // give a bonus of 0 and a null content id.
        NightCubeContentHandler.SlotEntry[] contents = NightCubeContentHandler.snapshotContents(this, player);
        for (int i = 0; i < contents.length; i++) {
            NightCubeContentHandler.SlotEntry entry = contents[i];
            if (entry == null) continue;
            // Fully disabled or non-functional content contributes no bonus slots.
            if (NightCubeFeatureHelper.isAllDisabled(entry.stack())) {
                contents[i] = null;
            } else if (player != null
                    && !NightCubeContentHandler.canContentFunction(player, entry.content())) {
                contents[i] = null;
            }
        }
        // resolve iterates to a fixed point using four callbacks: the per-slot bonus, a boost test
        // that is true when any reachable slot holds TheCubeContent, the configured multiplier,
        // and the content id, so only the largest bonus per id is counted.
        BitSet effective = NightCubeUnlocks.resolve(functionalSlotCount, permanentUnlocked, identity,
                slot -> contents[slot] == null ? 0 : contents[slot].content().getBonusSlots(contents[slot].stack()),
                slots -> {
                    for (int slot = slots.nextSetBit(0); slot >= 0; slot = slots.nextSetBit(slot + 1))
                        if (contents[slot] != null && contents[slot].content() instanceof TheCubeContent) return true;
                    return false;
                },
                Config.THE_CUBE.contentBoostMultiplier.get(),
                slot -> contents[slot] == null ? null : contents[slot].content().getContentId());
        // Only the part of the result not already permanent is stored, keeping the two sets
        // disjoint.
        temporaryUnlocked.clear();
        temporaryUnlocked.or(effective);
        temporaryUnlocked.andNot(permanentUnlocked);
    }

    /**
     * Returns the highest unlocked functional slot as a page count.
     */
    public int getUnlockedPages() {
        // Counts pages up to the highest unlocked slot and ignores gaps below it: a highest slot
        // of 7 gives 7 / 3 + 1 = 3 pages; with none unlocked, -1 / 3 + 1 = 1.
        int highest = -1;
        for (int i = 0; i < functionalSlotCount; i++) if (isSlotUnlocked(i)) highest = i;
        return Math.max(1, highest / SLOTS_PER_PAGE + 1);
    }

    /**
     * Returns the indices of all effectively unlocked slots.
     */
    public int[] getUnlockedSlotsArray() {
        // Cloned so the union does not write temporary bits into the permanent set.
        BitSet union = (BitSet) permanentUnlocked.clone();
        union.or(temporaryUnlocked);
        return toIntArray(union.get(0, functionalSlotCount));
    }

    /**
     * Replaces both the permanent and the effective unlock state.
     */
    public void applyUnlockSnapshot(int[] permanent, int[] effective) {
        // Permanent slots are filtered by PERMANENT_LIMIT and effective slots by capacity, then
        // permanent is subtracted: permanent {0,1,2} with effective {0..5} leaves temporary
        // {3,4,5}.
        permanentUnlocked.clear();
        for (int slot : permanent) if (slot >= 0 && slot < NightCubeStorage.PERMANENT_LIMIT) permanentUnlocked.set(slot);
        temporaryUnlocked.clear();
        for (int slot : effective) if (slot >= 0 && slot < functionalSlotCount) temporaryUnlocked.set(slot);
        temporaryUnlocked.andNot(permanentUnlocked);
    }

    public BitSet getPermanentUnlocked() {
        // Returns a copy, so callers cannot change the handler's state through it.
        return (BitSet) permanentUnlocked.clone();
    }

    private static int[] toIntArray(BitSet set) {
        int[] values = new int[set.cardinality()];
        int index = 0;
        // Fills indices in ascending order, which is the order the unlock tag stores.
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) values[index++] = i;
        return values;
    }

    /**
     * Persistently unlocks the physical slot.
     *
     * @return true if the slot was newly unlocked; false if already unlocked, beyond the permanent limit
     *         or index out-of-bounds
     */
    public boolean unlockSlot(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        // Slots at or beyond PERMANENT_LIMIT (18) can only be opened by bonuses, so this returns
        // false for them even inside the capacity.
        if (physicalSlot < NightCubeStorage.PERMANENT_LIMIT && !permanentUnlocked.get(physicalSlot)) {
            permanentUnlocked.set(physicalSlot); return true;
        }
        return false;
    }

    // --- Serialization Logic ---

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // SystemVersion and a SchemaVersion of 3 let deserializeNBT skip the legacy rebuild and
        // read the entry list; no item stacks are written.
        tag.m_128405_("SystemVersion", NightCubeStorage.SYSTEM_VERSION);
        tag.m_128405_("SchemaVersion", 3); tag.m_128405_("StoredCapacity", functionalSlotCount);
        // Stores the indices of the permanently unlocked slots.
        tag.m_128385_(UNLOCKED_SLOTS_TAG, toIntArray(permanentUnlocked));
        // Writes one record per occupied slot in slot order; blank ids are skipped.
        ListTag entryTag = new ListTag();
        for (int slot = 0; slot < functionalSlotCount; slot++) {
            String entryId = entryLoadout[slot];
            if (entryId == null || entryId.isBlank()) continue;
            CompoundTag record = new CompoundTag();
            record.m_128405_("Slot", slot);
            record.m_128359_("Entry", entryId);
            writeDisabledFeature(record, entryDisabledFeatures[slot]);
            entryTag.add(record);
        }
        if (!entryTag.isEmpty()) tag.m_128365_("EntryLoadout", entryTag);
        // Overflow goes under a separate key so that loading can place a record back into its slot
        // if that slot is functional and free.
        if (!entryOverflow.isEmpty()) {
            ListTag overflowTag = new ListTag();
            for (EntryOverflowRecord record : entryOverflow) {
                if (record.entry() == null || record.entry().isBlank()) continue;
                CompoundTag value = new CompoundTag();
                value.m_128405_("Slot", record.slot());
                value.m_128359_("Entry", record.entry());
                writeDisabledFeature(value, record.disabledFeature());
                overflowTag.add(value);
            }
            if (!overflowTag.isEmpty()) tag.m_128365_("EntryLoadoutOverflow", overflowTag);
        }
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // A tag from any other system version is replaced by a fresh tag that holds only permanent
        // unlocks, so its entries are discarded.
        if (!NightCubeStorage.isCurrent(nbt))
            nbt = NightCubeStorage.retireLegacy(nbt, functionalSlotCount,
                    Config.NIGHT_CUBE.initialUnlockedSlots.get());
        // permanentSlots falls back to the configured initial count when the tag has no unlock
        // key.
        permanentUnlocked.clear(); permanentUnlocked.or(NightCubeStorage.permanentSlots(nbt,
                Config.NIGHT_CUBE.initialUnlockedSlots.get()));
        // All state is reset before reading, and every slot is emptied because this format carries
        // no stacks.
        temporaryUnlocked.clear();
        Arrays.fill(entryLoadout, null);
        Arrays.fill(entryDisabledFeatures, null);
        entryOverflow.clear();
        for (int slot = 0; slot < this.getSlots(); slot++) this.setStackInSlot(slot, ItemStack.f_41583_);
        // Records with an in-range slot go through installEntryRecord, those at or beyond capacity
        // go to overflow, and negative slots or blank ids are dropped.
        if (nbt.m_128451_("SchemaVersion") >= 3 && nbt.m_128425_("EntryLoadout", 9)) {
            ListTag entryTag = nbt.m_128437_("EntryLoadout", 10);
            for (int i = 0; i < entryTag.size(); i++) {
                CompoundTag record = entryTag.m_128728_(i);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                if (isFunctionalSlot(slot) && !entryId.isBlank())
                    installEntryRecord(slot, entryId, readDisabledFeature(record));
                else if (slot >= functionalSlotCount && !entryId.isBlank())
                    entryOverflow.add(new EntryOverflowRecord(slot, entryId, readDisabledFeature(record)));
            }
        }
        // Read regardless of schema: a record for slot 12 saved with capacity 9 is placed once
        // capacity reaches 15, or stays in overflow if that slot is already taken.
        if (nbt.m_128425_("EntryLoadoutOverflow", 9)) {
            ListTag overflowTag = nbt.m_128437_("EntryLoadoutOverflow", 10);
            for (int i = 0; i < overflowTag.size(); i++) {
                CompoundTag record = overflowTag.m_128728_(i);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                if (entryId.isBlank()) continue;
                if (isFunctionalSlot(slot)) installEntryRecord(slot, entryId, readDisabledFeature(record));
                else if (slot >= functionalSlotCount)
                    entryOverflow.add(new EntryOverflowRecord(slot, entryId, readDisabledFeature(record)));
            }
        }
    }

    private void installEntryRecord(int slot, String entryId, @Nullable String disabledFeature) {
        if (!isFunctionalSlot(slot) || entryId == null || entryId.isBlank()) return;
        // An exact duplicate of the stored record is ignored; a different entry for an occupied
        // slot goes to overflow, so the first record read for a slot wins.
        if (entryId.equals(entryLoadout[slot])
                && java.util.Objects.equals(disabledFeature, entryDisabledFeatures[slot])) return;
        if (entryLoadout[slot] != null) entryOverflow.add(new EntryOverflowRecord(slot, entryId, disabledFeature));
        else { entryLoadout[slot] = entryId; entryDisabledFeatures[slot] = disabledFeature; }
    }

    @Nullable
    private static String readDisabledFeature(CompoundTag record) {
        // The whole-entry flag takes priority over a named feature, and a blank name reads as
        // enabled.
        if (record.m_128471_("Disabled")) return "__ALL__";
        String feature = record.m_128461_("DisabledFeature");
        return feature.isBlank() ? null : feature;
    }

    private static void writeDisabledFeature(CompoundTag record, @Nullable String feature) {
        // Inverse of readDisabledFeature: the marker becomes a boolean flag, other names are
        // stored as strings and null writes nothing.
        if ("__ALL__".equals(feature)) record.m_128379_("Disabled", true);
        else if (feature != null) record.m_128359_("DisabledFeature", feature);
    }

    /**
     * Converts a page+offset coordinates into a flat slot index.
     *
     * @return page * SLOTS_PER_PAGE + offset
     */
    public static int toPhysicalSlot(int page, int offset) {
        // Does no bounds checking: page 2 offset 1 gives 7, and an offset above 2 spills into the
        // next page.
        return page * SLOTS_PER_PAGE + offset;
    }
}
