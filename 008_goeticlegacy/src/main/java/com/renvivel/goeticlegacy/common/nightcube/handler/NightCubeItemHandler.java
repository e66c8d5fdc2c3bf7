/*
 * Backs a paged inventory of three slots per page with two unlock layers and a per-slot entry
 * loadout. Capacity is fixed to whole pages at construction. Permanent unlocks sit below
 * NightCubeStorage.PERMANENT_LIMIT and are saved. Temporary unlocks are recomputed by
 * refreshUnlocks from the bonuses of current contents and hold only slots the permanent set lacks.
 * Each functional slot can name an entry id plus a disabled marker, where __ALL__ turns off the
 * whole entry, and records that cannot be placed wait in an overflow list so a save keeps them.
 * deserializeNBT has NightCubeStorage convert non-current tags before reading.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.util.LichHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

public class NightCubeItemHandler extends ItemStackHandler {

    public static final int SLOTS_PER_PAGE = 3;
    public static final int MAX_CAPACITY = 60; // 20 pages
    public static final int MAX_LEGACY_SLOTS = 90; // 30 pages
    public static final int OFFSET_SPELLSTONE = 0;
    public static final int OFFSET_SCROLL = 1;
    public static final int OFFSET_BOOK = 2;

    private static final String UNLOCKED_SLOTS_TAG = "UnlockedSlots";

    /**
     * Also the length of both entry arrays; slots at or above it are not functional.
     */
    private final int functionalSlotCount;
    private final BitSet permanentUnlocked = new BitSet();
    /**
     * Holds only bits that permanentUnlocked lacks; refreshUnlocks and applyUnlockSnapshot
     * subtract the permanent set after filling it, so the two sets stay disjoint.
     */
    private final BitSet temporaryUnlocked = new BitSet();
    private final String[] entryLoadout;
    private final String[] entryDisabledFeatures;
    /**
     * Entry records for slots at or above capacity, or extra records for a slot that is already
     * filled; they are written back under EntryLoadoutOverflow so they are not lost.
     */
    private final List<EntryOverflowRecord> entryOverflow = new ArrayList<>();

    private record EntryOverflowRecord(int slot, String entry, String disabledFeature) {}

    public NightCubeItemHandler() {
        // Reads the configured page count; the delegated constructor normalizes the product.
        this(((Integer) Config.read(Config.NIGHT_CUBE.maxPages)) * SLOTS_PER_PAGE);
    }

    public NightCubeItemHandler(int capacitySlots) {
        this(normalizeCapacity(capacitySlots), true);
    }

    private NightCubeItemHandler(int normalizedCapacity, boolean applyInitial) {
        super(normalizedCapacity);
        this.functionalSlotCount = normalizedCapacity;
        this.entryLoadout = new String[normalizedCapacity];
        this.entryDisabledFeatures = new String[normalizedCapacity];
        if (applyInitial) {
            applyInitialUnlock();
        }
    }

    /**
     * Rounds down to whole pages and clamps to 1 to 20 pages: 10 gives 3 pages or 9 slots, 0 gives
     * 3 slots, 100 gives 60.
     */
    private static int normalizeCapacity(int capacitySlots) {
        int pages = Math.min(MAX_CAPACITY / SLOTS_PER_PAGE, Math.max(1, capacitySlots / SLOTS_PER_PAGE));
        return pages * SLOTS_PER_PAGE;
    }

    /**
     * Claims the configured count in unlock order, within both capacity and the permanent limit; a
     * count of 2 takes slot 2 then slot 1, the rear of the first page first.
     */
    private void applyInitialUnlock() {
        var slotCount = (int) Config.read(Config.NIGHT_CUBE.initialUnlockedSlots);
        this.permanentUnlocked.or(NightCubeUnlocks.allocate(
                Math.min(this.functionalSlotCount, NightCubeStorage.PERMANENT_LIMIT), this.permanentUnlocked, slotCount));
    }


    public int getFunctionalSlotCount() {
        return this.functionalSlotCount;
    }

    private boolean isFunctionalSlot(int slot) {
        return slot >= 0 && slot < this.functionalSlotCount;
    }

    public boolean hasStackInSlot(int physicalSlot) {
        // Bounds come from getSlots, not from the functional count.
        return physicalSlot >= 0 && physicalSlot < getSlots() && !getStackInSlot(physicalSlot).m_41619_();
    }




    public boolean isSlotUnlocked(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) {
            return false;
        }
        // Temporary bits count only as last computed by refreshUnlocks or applyUnlockSnapshot.
        return this.permanentUnlocked.get(physicalSlot) || this.temporaryUnlocked.get(physicalSlot);
    }

    public boolean isPermanentlyUnlocked(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) && this.permanentUnlocked.get(physicalSlot);
    }

    public String getEntryId(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? this.entryLoadout[physicalSlot] : null;
    }

    public boolean isEntryDisabled(int physicalSlot) {
        // True only for the whole-entry marker; a single disabled feature name gives false.
        return "__ALL__".equals(getEntryDisabledFeature(physicalSlot));
    }

    @Nullable
    public String getEntryDisabledFeature(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? this.entryDisabledFeatures[physicalSlot] : null;
    }

    public boolean setEntryLoadout(int physicalSlot, String entryId, boolean disabled) {
        if (!isFunctionalSlot(physicalSlot) || entryId == null || entryId.isBlank()) {
            return false;
        }
        // Setting or replacing an entry drops any per-feature disable, since the marker becomes
        // either __ALL__ or null.
        String disabledFeature = disabled ? "__ALL__" : null;
        // Returns false without touching overflow when id and disabled state already match.
        if (entryId.equals(this.entryLoadout[physicalSlot])
                && java.util.Objects.equals(disabledFeature, this.entryDisabledFeatures[physicalSlot])) {
            return false;
        }
        // An explicit assignment supersedes stored overflow records for this slot.
        this.entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        this.entryLoadout[physicalSlot] = entryId;
        this.entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    public boolean clearEntryLoadout(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) {
            return false;
        }
        if (this.entryLoadout[physicalSlot] == null) {
            return false;
        }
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
        if (disabledFeature != null && disabledFeature.isBlank()) {
            disabledFeature = null;
        }
        // getEntryId returns null for a non-functional slot, so the short circuit keeps the array
        // index in range; false also when there is no entry or the value is unchanged.
        if (entryId == null || entryId.isBlank() || java.util.Objects.equals(this.entryDisabledFeatures[physicalSlot], disabledFeature)) {
            return false;
        }
        this.entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }





    public boolean isFullyUnlocked() {
        // nextClearBit finds the first slot not permanently unlocked; with slots 0 to 2 set and
        // capacity 3 it returns 3, so the result is true.
        return this.permanentUnlocked.nextClearBit(0) >= this.functionalSlotCount;
    }

    public boolean isFullyAccessible(@Nullable Player player) {
        // Recomputes temporary unlocks for this player first so the check uses current contents.
        refreshUnlocks(player);
        return getEffectiveUnlocked().nextClearBit(0) >= this.functionalSlotCount;
    }

    public BitSet getEffectiveUnlocked() {
        // get(0, capacity) builds a new set, so the or below and any caller changes leave the
        // handler's sets untouched.
        BitSet effective = this.permanentUnlocked.get(0, this.functionalSlotCount);
        effective.or(this.temporaryUnlocked);
        return effective;
    }

    public void refreshUnlocks(@Nullable Player player) {
        // Lich players get the configured extra slots as identity slots; other players and a null
        // player get none.
        var identity = player != null && LichHelper.isLich(player) ? (int) Config.read(Config.NIGHT_CUBE.lichExtraSlots) : 0;
        var contents = NightCubeContentHandler.snapshotContents(this, player);
        // Contents whose stack is fully disabled give neither a bonus nor a content id.
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null && NightCubeFeatureHelper.isAllDisabled(contents[i].stack())) {
                contents[i] = null;
            }
        }
        // Boost never applies and the multiplier is 1.0, so each pass allocates identity slots
        // plus the bonuses of contents in already reachable slots, one per content id at its
        // highest value, until the set stops changing.
        BitSet effective = NightCubeUnlocks.resolve(this.functionalSlotCount, this.permanentUnlocked, identity,
                slot -> contents[slot] == null ? 0 : contents[slot].content().getBonusSlots(contents[slot].stack()),
                boostedSlots -> false, 1.0,
                slot -> contents[slot] == null ? null : contents[slot].content().getContentId());
        // The temporary layer keeps only what the permanent set lacks.
        this.temporaryUnlocked.clear();
        this.temporaryUnlocked.or(effective);
        this.temporaryUnlocked.andNot(this.permanentUnlocked);
    }


    public int getUnlockedPages() {
        int highestUnlocked = -1;
        for (int slot = 0; slot < this.functionalSlotCount; slot++) {
            if (isSlotUnlocked(slot)) {
                highestUnlocked = slot;
            }
        }
        // A highest unlocked slot of 7 gives 7 / 3 + 1 = 3 pages; with none unlocked, -1 / 3
        // truncates to 0 and the result is 1.
        return Math.max(1, highestUnlocked / SLOTS_PER_PAGE + 1);
    }

    public int[] getUnlockedSlotsArray() {
        // The clone keeps the or from writing into the permanent set.
        BitSet effective = (BitSet) this.permanentUnlocked.clone();
        effective.or(this.temporaryUnlocked);
        return toIntArray(effective.get(0, this.functionalSlotCount));
    }

    /**
     * Replaces both layers from slot lists; permanent values are filtered by the permanent limit
     * and effective values by capacity, and values out of range are dropped.
     */
    public void applyUnlockSnapshot(int[] permanent, int[] effective) {
        this.permanentUnlocked.clear();
        for (int slot : permanent) {
            if (slot >= 0 && slot < NightCubeStorage.PERMANENT_LIMIT) {
                this.permanentUnlocked.set(slot);
            }
        }
        this.temporaryUnlocked.clear();
        for (int slot : effective) {
            if (slot >= 0 && slot < this.functionalSlotCount) {
                this.temporaryUnlocked.set(slot);
            }
        }
        this.temporaryUnlocked.andNot(this.permanentUnlocked);
    }

    public BitSet getPermanentUnlocked() {
        return (BitSet) this.permanentUnlocked.clone();
    }

    private static int[] toIntArray(BitSet set) {
        // Sized by cardinality and filled in ascending slot order.
        int[] values = new int[set.cardinality()];
        int index = 0;
        for (int slot = set.nextSetBit(0); slot >= 0; slot = set.nextSetBit(slot + 1)) {
            values[index++] = slot;
        }
        return values;
    }

    public boolean unlockSlot(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) {
            return false;
        }
        // Slots at or past the permanent limit cannot be unlocked here even if functional; true
        // only when a new bit is set.
        if (physicalSlot < NightCubeStorage.PERMANENT_LIMIT && !this.permanentUnlocked.get(physicalSlot)) {
            this.permanentUnlocked.set(physicalSlot);
            return true;
        }
        return false;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("SystemVersion", NightCubeStorage.SYSTEM_VERSION);
        // deserializeNBT reads the entry list only when SchemaVersion is 3 or later.
        tag.m_128405_("SchemaVersion", 3);
        tag.m_128405_("StoredCapacity", this.functionalSlotCount);
        // Only the permanent layer is saved; temporary unlocks are rebuilt at runtime.
        tag.m_128385_(UNLOCKED_SLOTS_TAG, toIntArray(this.permanentUnlocked));

        net.minecraft.nbt.ListTag entryTag = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < this.functionalSlotCount; slot++) {
            String entryId = this.entryLoadout[slot];
            // Empty slots are omitted, and the list key is written only when it has records.
            if (entryId == null || entryId.isBlank()) {
                continue;
            }
            CompoundTag record = new CompoundTag();
            record.m_128405_("Slot", slot);
            record.m_128359_("Entry", entryId);
            writeDisabledFeature(record, this.entryDisabledFeatures[slot]);
            entryTag.add(record);
        }
        if (!entryTag.isEmpty()) {
            tag.m_128365_("EntryLoadout", entryTag);
        }

        if (!this.entryOverflow.isEmpty()) {
            net.minecraft.nbt.ListTag overflowTag = new net.minecraft.nbt.ListTag();
            for (EntryOverflowRecord record : this.entryOverflow) {
                if (record.entry() == null || record.entry().isBlank()) {
                    continue;
                }
                CompoundTag value = new CompoundTag();
                value.m_128405_("Slot", record.slot());
                value.m_128359_("Entry", record.entry());
                writeDisabledFeature(value, record.disabledFeature());
                overflowTag.add(value);
            }
            if (!overflowTag.isEmpty()) {
                tag.m_128365_("EntryLoadoutOverflow", overflowTag);
            }
        }

        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // A tag with a different SystemVersion is rebuilt with only versions, capacity and the
        // unlock set, so entry lists in it are not read.
        if (!NightCubeStorage.isCurrent(nbt)) {
            nbt = NightCubeStorage.retireLegacy(
                    nbt, this.functionalSlotCount, (Integer) Config.read(Config.NIGHT_CUBE.initialUnlockedSlots));
        }
        this.permanentUnlocked.clear();
        // A tag without UnlockedSlots falls back to allocating the configured initial count.
        this.permanentUnlocked.or(NightCubeStorage.permanentSlots(
                nbt, (Integer) Config.read(Config.NIGHT_CUBE.initialUnlockedSlots)));
        this.temporaryUnlocked.clear();
        // All prior state is reset so a load does not merge with what was held; every stack slot
        // is also set empty below.
        java.util.Arrays.fill(this.entryLoadout, null);
        java.util.Arrays.fill(this.entryDisabledFeatures, null);
        this.entryOverflow.clear();

        for (int slot = 0; slot < getSlots(); slot++) {
            setStackInSlot(slot, ItemStack.f_41583_);
        }

        // 9 = list tag, 10 = compound tag
        if (nbt.m_128451_("SchemaVersion") >= 3 && nbt.m_128425_("EntryLoadout", 9)) {
            net.minecraft.nbt.ListTag entryTag = nbt.m_128437_("EntryLoadout", 10);
            for (int i = 0; i < entryTag.size(); i++) {
                CompoundTag record = entryTag.m_128728_(i);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                // Negative slots match neither branch and are dropped; slots past capacity are
                // kept as overflow.
                if (isFunctionalSlot(slot) && !entryId.isBlank()) {
                    installEntryRecord(slot, entryId, readDisabledFeature(record));
                } else if (slot >= this.functionalSlotCount && !entryId.isBlank()) {
                    this.entryOverflow.add(new EntryOverflowRecord(slot, entryId, readDisabledFeature(record)));
                }
            }
        }
        // Overflow is read after the main list, so a record whose slot now fits fills it only if
        // still empty; otherwise installEntryRecord returns it to overflow.
        if (nbt.m_128425_("EntryLoadoutOverflow", 9)) {
            net.minecraft.nbt.ListTag overflowTag = nbt.m_128437_("EntryLoadoutOverflow", 10);
            for (int i = 0; i < overflowTag.size(); i++) {
                CompoundTag record = overflowTag.m_128728_(i);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                if (entryId.isBlank()) {
                    continue;
                }
                if (isFunctionalSlot(slot)) {
                    installEntryRecord(slot, entryId, readDisabledFeature(record));
                } else if (slot >= this.functionalSlotCount) {
                    this.entryOverflow.add(new EntryOverflowRecord(slot, entryId, readDisabledFeature(record)));
                }
            }
        }
    }

    private void installEntryRecord(int slot, String entryId, @Nullable String disabledFeature) {
        if (!isFunctionalSlot(slot) || entryId == null || entryId.isBlank()) {
            return;
        }
        // Identical records are ignored; when the slot already holds an entry the first record
        // wins and the new one goes to overflow.
        if (entryId.equals(this.entryLoadout[slot]) && java.util.Objects.equals(disabledFeature, this.entryDisabledFeatures[slot])) {
            return;
        }
        if (this.entryLoadout[slot] != null) {
            this.entryOverflow.add(new EntryOverflowRecord(slot, entryId, disabledFeature));
        } else {
            this.entryLoadout[slot] = entryId;
            this.entryDisabledFeatures[slot] = disabledFeature;
        }
    }

    @Nullable
    private static String readDisabledFeature(CompoundTag record) {
        // The boolean flag takes precedence, matching writeDisabledFeature: __ALL__ is stored as
        // Disabled and other features as DisabledFeature.
        if (record.m_128471_("Disabled")) {
            return "__ALL__";
        }
        String feature = record.m_128461_("DisabledFeature");
        return feature.isBlank() ? null : feature;
    }

    private static void writeDisabledFeature(CompoundTag record, @Nullable String feature) {
        if ("__ALL__".equals(feature)) {
            record.m_128379_("Disabled", true);
        } else if (feature != null) {
            record.m_128359_("DisabledFeature", feature);
        }
    }

    public static int toPhysicalSlot(int page, int offset) {
        // Page 2 with OFFSET_BOOK gives 2 * 3 + 2 = 8.
        return page * SLOTS_PER_PAGE + offset;
    }
}
