/*
 * Stores Night Cube items in a flat array whose size is rounded to whole pages, and tracks
 * unlocked slots in two bit sets. Permanent unlocks are saved; temporary unlocks are recomputed by
 * refreshUnlocks through NightCubeUnlocks from the player's identity and the bonuses of the
 * current contents. Beside the stacks it keeps a per-slot entry loadout with an optional
 * disabled-feature value, plus overflow records for entries that could not be placed. serializeNBT
 * writes permanent unlocks and the loadout. deserializeNBT migrates older tags through
 * NightCubeStorage, resets all state and reloads it, leaving temporary unlocks empty until
 * refreshUnlocks runs again.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;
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
 * Night Cube contents. The UI is page-based, but this handler always owns a flat physical slot array.
 * - permanentUnlocked: saved unlocks (limited to the first 18 slots)
 * - temporaryUnlocked: identity and content-bonus unlocks; recomputed and not saved
 * - physical slot index: stable storage index
 */
public class NightCubeItemHandler extends ItemStackHandler {

    /**
     * Physical slot N sits on page N / 3 at offset N % 3, and every capacity is rounded to whole
     * pages of this size.
     */
    public static final int SLOTS_PER_PAGE = 3;
    public static final int MAX_CAPACITY = 60; // Maximum page-based capacity.
    public static final int MAX_LEGACY_SLOTS = 90;
    /**
     * Positions within one page, combined with a page number by toPhysicalSlot.
     */
    public static final int OFFSET_SPELLSTONE = 0;
    public static final int OFFSET_SCROLL = 1;
    public static final int OFFSET_BOOK = 2;
    private static final String UNLOCKED_SLOTS_TAG = "UnlockedSlots";

    /**
     * Equals the slot count passed to the superclass, so functional slots and stored stacks cover
     * the same index range.
     */
    private final int functionalSlotCount;
    private final BitSet permanentUnlocked = new BitSet();
    private final BitSet temporaryUnlocked = new BitSet();
    /**
     * Parallel to entryLoadout and indexed by physical slot; the marker "__ALL__" means the whole
     * entry is disabled, and null means nothing is disabled.
     */
    private final String[] entryLoadout;
    private final String[] entryDisabledFeatures;
    /**
     * Holds entries that could not be placed while loading, either because their slot is at or
     * past the current capacity or because the slot already held a different entry; they are
     * written back on save so a later load can place them.
     */
    private final List<EntryOverflowRecord> entryOverflow = new ArrayList<>();

    private record EntryOverflowRecord(int slot, String entry, String disabledFeature) {}

    public NightCubeItemHandler() {
        // Converts the configured page count to slots; the delegated constructor then normalizes
        // it.
        this(((Integer) Config.read(Config.NIGHT_CUBE.maxPages)) * SLOTS_PER_PAGE);
    }

    public NightCubeItemHandler(int capacitySlots) {
        this(normalizeCapacity(capacitySlots), true);
    }

    /**
     * Both public constructors pass true here, so every new handler gets the configured initial
     * unlocks.
     */
    private NightCubeItemHandler(int normalizedCapacity, boolean applyInitial) {
        super(normalizedCapacity);
        this.functionalSlotCount = normalizedCapacity;
        this.entryLoadout = new String[normalizedCapacity];
        this.entryDisabledFeatures = new String[normalizedCapacity];
        if (applyInitial) applyInitialUnlock();
    }

    private static int normalizeCapacity(int capacitySlots) {
        // Clamps to between 1 and 20 pages, e.g. 10 slots -> 3 pages -> 9 slots, 0 -> 1 page -> 3
        // slots, 100 -> 20 pages -> 60 slots.
        int pages = Math.min(MAX_CAPACITY / SLOTS_PER_PAGE, Math.max(1, capacitySlots / SLOTS_PER_PAGE));
        return pages * SLOTS_PER_PAGE;
    }

    private void applyInitialUnlock() {
        int slotCount = (Integer) Config.read(Config.NIGHT_CUBE.initialUnlockedSlots);
        // Allocates within the first min(capacity, 18) slots in unlock order, so with capacity 9
        // and a configured count of 2, slots 2 and 1 become permanent.
        this.permanentUnlocked.or(NightCubeUnlocks.allocate(Math.min(functionalSlotCount, 18), permanentUnlocked, slotCount));
    }

    /** Returns the capacity for the current instance with page rounding applied. */
    public int getFunctionalSlotCount() {
        return functionalSlotCount;
    }

    private boolean isFunctionalSlot(int slot) {
        return slot >= 0 && slot < functionalSlotCount;
    }

    /** Checks whether a physical slot holds a non-empty stack. */
    public boolean hasStackInSlot(int physicalSlot) {
        return physicalSlot >= 0 && physicalSlot < getSlots() && !getStackInSlot(physicalSlot).m_41619_();
    }

    /** Checks whether a physical slot is unlocked permanently or temporarily. */
    public boolean isSlotUnlocked(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        return permanentUnlocked.get(physicalSlot) || temporaryUnlocked.get(physicalSlot);
    }

    public boolean isPermanentlyUnlocked(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) && permanentUnlocked.get(physicalSlot);
    }

    public String getEntryId(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? this.entryLoadout[physicalSlot] : null;
    }

    public boolean isEntryDisabled(int physicalSlot) {
        return "__ALL__".equals(getEntryDisabledFeature(physicalSlot));
    }

    @Nullable
    public String getEntryDisabledFeature(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? this.entryDisabledFeatures[physicalSlot] : null;
    }

    public boolean setEntryLoadout(int physicalSlot, String entryId, boolean disabled) {
        if (!isFunctionalSlot(physicalSlot) || entryId == null || entryId.isBlank()) return false;
        String disabledFeature = disabled ? "__ALL__" : null;
        // Returns false when both the entry and its disabled state are unchanged; otherwise any
        // overflow record for this slot is dropped so the explicit assignment replaces it.
        if (entryId.equals(this.entryLoadout[physicalSlot])
                && Objects.equals(disabledFeature, this.entryDisabledFeatures[physicalSlot])) return false;
        this.entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        this.entryLoadout[physicalSlot] = entryId;
        this.entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    public boolean clearEntryLoadout(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        if (this.entryLoadout[physicalSlot] == null) return false;
        this.entryLoadout[physicalSlot] = null;
        this.entryDisabledFeatures[physicalSlot] = null;
        this.entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        return true;
    }

    public boolean setEntryDisabled(int physicalSlot, boolean disabled) {
        return setEntryDisabledFeature(physicalSlot, disabled ? "__ALL__" : null);
    }

    public boolean setEntryDisabledFeature(int physicalSlot, @Nullable String disabledFeature) {
        String entryId = getEntryId(physicalSlot);
        if (disabledFeature != null && disabledFeature.isBlank()) disabledFeature = null;
        // getEntryId returns null for slots outside the capacity, so this check also keeps the
        // array access below in bounds; a blank feature is normalized to null first so blank and
        // null count as the same state.
        if (entryId == null || entryId.isBlank()
                || Objects.equals(this.entryDisabledFeatures[physicalSlot], disabledFeature)) return false;
        this.entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    public boolean isFullyUnlocked() {
        return permanentUnlocked.nextClearBit(0) >= functionalSlotCount;
    }

    /* Refreshes unlocks for the player and checks whether every slot is currently accessible. */
    public boolean isFullyAccessible(@Nullable Player player) {
        refreshUnlocks(player);
        // Calls refreshUnlocks first, so this check replaces the temporary set as a side effect.
        return getEffectiveUnlocked().nextClearBit(0) >= functionalSlotCount;
    }

    public BitSet getEffectiveUnlocked() {
        // BitSet.get(from, to) returns a new set, so the or below leaves permanentUnlocked
        // unchanged.
        BitSet effective = permanentUnlocked.get(0, functionalSlotCount);
        effective.or(temporaryUnlocked);
        return effective;
    }

    public void refreshUnlocks(@Nullable Player player) {
        // Identity slots are the configured lich count when LichHelper.isLich reports true, and 0
        // otherwise or for a null player.
        int identity = player != null && LichHelper.isLich(player) ? (Integer) Config.read(Config.NIGHT_CUBE.lichExtraSlots) : 0;
        var contents = NightCubeContentHandler.snapshotContents(this, player);
        // Stacks with every feature disabled are dropped from the snapshot, so they give neither a
        // bonus nor a content id to the resolver.
        for (int i = 0; i < contents.length; i++)
            if (contents[i] != null && NightCubeFeatureHelper.isAllDisabled(contents[i].stack())) contents[i] = null;
        // With capacity 6, nothing permanent, 1 identity slot and slot 2 holding content worth 2
        // bonus slots, the first allocation is {2}, the budget grows to 3 and the result is {0, 1,
        // 2}.
        BitSet next = NightCubeUnlocks.resolve(functionalSlotCount, permanentUnlocked, identity,
                i -> contents[i] == null ? 0 : contents[i].content().getBonusSlots(contents[i].stack()),
                i -> contents[i] == null ? null : contents[i].content().getContentId());
        this.temporaryUnlocked.clear();
        this.temporaryUnlocked.or(next);
        // Keeps temporaryUnlocked disjoint from permanentUnlocked so it holds only the slots
        // gained from identity and contents.
        this.temporaryUnlocked.andNot(permanentUnlocked);
    }

    /** Returns the number of pages up to the highest unlocked slot, at least one. */
    public int getUnlockedPages() {
        int highest = -1;
        for (int i = 0; i < functionalSlotCount; i++) {
            if (isSlotUnlocked(i)) highest = i;
        }
        // If slot 7 is the highest unlocked, 7 / 3 + 1 gives 3 pages; with nothing unlocked, -1 /
        // 3 truncates to 0 and the result is still 1.
        return Math.max(1, highest / SLOTS_PER_PAGE + 1);
    }

    public int[] getUnlockedSlotsArray() {
        // Gives the same set as getEffectiveUnlocked as an ascending array of slot indices.
        BitSet effective = (BitSet) permanentUnlocked.clone();
        effective.or(temporaryUnlocked);
        return toIntArray(effective.get(0, functionalSlotCount));
    }

    public void applyUnlockSnapshot(int[] permanent, int[] effective) {
        // Permanent is rebuilt first, so the andNot at the end subtracts the new permanent set,
        // not the old one.
        permanentUnlocked.clear();
        for (int slot : permanent)
            if (slot >= 0 && slot < 18) permanentUnlocked.set(slot);
        temporaryUnlocked.clear();
        for (int slot : effective)
            if (slot >= 0 && slot < functionalSlotCount) temporaryUnlocked.set(slot);
        temporaryUnlocked.andNot(permanentUnlocked);
    }

    public BitSet getPermanentUnlocked() {
        return (BitSet) permanentUnlocked.clone();
    }

    private static int[] toIntArray(BitSet set) {
        int[] values = new int[set.cardinality()];
        int index = 0;
        // Walks set bits in ascending order, so the array is sorted.
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) values[index++] = i;
        return values;
    }

    public boolean unlockSlot(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        // Only slots below 18 can become permanent; returns true only when the bit actually
        // changes.
        if (physicalSlot < 18 && !permanentUnlocked.get(physicalSlot)) {
            permanentUnlocked.set(physicalSlot);
            return true;
        }
        return false;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("SystemVersion", 600);
        tag.m_128405_("SchemaVersion", 3);
        tag.m_128405_("StoredCapacity", functionalSlotCount);
        // Only permanent unlocks are saved, since temporary unlocks are rebuilt by refreshUnlocks.
        tag.m_128385_(UNLOCKED_SLOTS_TAG, toIntArray(permanentUnlocked));

        var entryTag = new ListTag();
        for (int slot = 0; slot < functionalSlotCount; slot++) {
            String entryId = this.entryLoadout[slot];
            // Blank or null entries are skipped, so only assigned slots get a record.
            if (entryId != null && !entryId.isBlank()) {
                var record = new CompoundTag();
                record.m_128405_("Slot", slot);
                record.m_128359_("Entry", entryId);
                writeDisabledFeature(record, this.entryDisabledFeatures[slot]);
                entryTag.add(record);
            }
        }
        if (!entryTag.isEmpty()) tag.m_128365_("EntryLoadout", entryTag);
        // The overflow list is only written when it has at least one record with a non-blank
        // entry.
        if (!this.entryOverflow.isEmpty()) {
            var overflowTag = new ListTag();
            for (var record : this.entryOverflow) {
                if (record.entry() == null || record.entry().isBlank()) continue;
                var value = new CompoundTag();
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
        // Tags that NightCubeStorage does not report as current are converted first, using this
        // handler's capacity and the configured initial unlock count.
        if (!NightCubeStorage.isCurrent(nbt))
            nbt = NightCubeStorage.retireLegacy(nbt, functionalSlotCount,
                    (Integer) Config.read(Config.NIGHT_CUBE.initialUnlockedSlots));
        // Every field and every slot's stack is reset before loading, so nothing from earlier
        // state survives a reload.
        permanentUnlocked.clear();
        permanentUnlocked.or(NightCubeStorage.permanentSlots(nbt,
                (Integer) Config.read(Config.NIGHT_CUBE.initialUnlockedSlots)));
        temporaryUnlocked.clear();
        Arrays.fill(this.entryLoadout, null);
        Arrays.fill(this.entryDisabledFeatures, null);
        this.entryOverflow.clear();
        for (int slot = 0; slot < getSlots(); slot++) setStackInSlot(slot, ItemStack.f_41583_);

        // Loadout records are only read from tags at schema 3 or later that contain the list.
        if (nbt.m_128451_("SchemaVersion") >= 3
                && nbt.m_128425_("EntryLoadout", 9)) {
            var entryTag = nbt.m_128437_("EntryLoadout", 10);
            for (int i = 0; i < entryTag.size(); i++) {
                var record = entryTag.m_128728_(i);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                // Records for slots past the capacity go to overflow instead of being dropped,
                // while negative slots and blank entries are discarded.
                if (isFunctionalSlot(slot) && !entryId.isBlank())
                    installEntryRecord(slot, entryId, readDisabledFeature(record));
                else if (slot >= functionalSlotCount && !entryId.isBlank())
                    this.entryOverflow.add(new EntryOverflowRecord(slot, entryId, readDisabledFeature(record)));
            }
        }
        // Overflow records whose slot now fits, e.g. slot 10 after capacity grows from 9 to 12,
        // are placed back into the loadout; the rest stay in overflow.
        if (nbt.m_128425_("EntryLoadoutOverflow", 9)) {
            var overflowTag = nbt.m_128437_("EntryLoadoutOverflow", 10);
            for (int i = 0; i < overflowTag.size(); i++) {
                var record = overflowTag.m_128728_(i);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                if (!entryId.isBlank())
                    if (isFunctionalSlot(slot)) installEntryRecord(slot, entryId, readDisabledFeature(record));
                    else if (slot >= functionalSlotCount) this.entryOverflow.add(new EntryOverflowRecord(slot, entryId, readDisabledFeature(record)));
            }
        }
    }

    private void installEntryRecord(int slot, String entryId, @Nullable String disabledFeature) {
        if (!isFunctionalSlot(slot) || entryId == null || entryId.isBlank()) return;
        // An identical record is ignored, so duplicates in the tag do not pile up in overflow.
        if (entryId.equals(this.entryLoadout[slot])
                && Objects.equals(disabledFeature, this.entryDisabledFeatures[slot])) return;
        // When the slot already holds a different entry, the first record loaded keeps the slot
        // and the newcomer is kept in overflow.
        if (this.entryLoadout[slot] != null) {
            this.entryOverflow.add(new EntryOverflowRecord(slot, entryId, disabledFeature));
            return;
        }
        this.entryLoadout[slot] = entryId;
        this.entryDisabledFeatures[slot] = disabledFeature;
    }

    @Nullable
    private static String readDisabledFeature(CompoundTag record) {
        // The Disabled flag takes precedence over DisabledFeature, and a blank feature reads as
        // null.
        if (record.m_128471_("Disabled")) return "__ALL__";
        String feature = record.m_128461_("DisabledFeature");
        return feature.isBlank() ? null : feature;
    }

    private static void writeDisabledFeature(CompoundTag record, @Nullable String feature) {
        // Mirrors readDisabledFeature: the "__ALL__" marker is stored as a boolean flag, any other
        // feature as a string, and null writes nothing.
        if ("__ALL__".equals(feature)) record.m_128379_("Disabled", true);
        else if (feature != null) record.m_128359_("DisabledFeature", feature);
    }

    /** Converts a page and offset into the page-based physical slot index. */
    public static int toPhysicalSlot(int page, int offset) {
        // Page 2 at offset 1 gives physical slot 7.
        return page * SLOTS_PER_PAGE + offset;
    }

}
