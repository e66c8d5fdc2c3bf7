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
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Item handler for the Night Cube item.
 *
 * <p>Core model:
 * <ul>
 *   <li>Capacity is stored as whole 3-slot pages and capped at {@link #MAX_CAPACITY}.</li>
 *   <li>Each loadout slot records the content installed on the cube, with an optional
 *       disabled feature.</li>
 *   <li>Loadout records that cannot be placed in a functional slot are kept as overflow.</li>
 *   <li>Permanent unlocks cover at most the first 18 slots; further access comes from
 *       temporary unlocks.</li>
 * </ul>
 */
public class NightCubeItemHandler extends ItemStackHandler {

    /** Number of slots per page. */
    public static final int SLOTS_PER_PAGE = 3;

    /** Upper capacity in slots. */
    public static final int MAX_CAPACITY = 60;

    /** Highest legacy slot count. */
    public static final int MAX_LEGACY_SLOTS = 90;

    /**
     * Position within a 3-slot page; toPhysicalSlot(2, OFFSET_BOOK) = 2 * 3 + 2 = 8.
     */
    public static final int OFFSET_SPELLSTONE = 0;
    public static final int OFFSET_SCROLL     = 1;
    public static final int OFFSET_BOOK       = 2;

    private static final String UNLOCKED_SLOTS_TAG = "UnlockedSlots";
    private final int functionalSlotCount;

    private final BitSet permanentUnlocked  = new BitSet();
    private final BitSet temporaryUnlocked  = new BitSet();
    private final String[]  entryLoadout;
    private final String[]  entryDisabledFeatures;
    /**
     * Records kept for slots at or beyond the capacity, or for slots whose place was already taken
     * while loading.
     */
    private final List<EntryOverflowRecord> entryOverflow = new ArrayList<>();

    private record EntryOverflowRecord(int slot, String entry, String disabledFeature) {
    }

    public NightCubeItemHandler() {
        // The configured page count is turned into slots and then normalized, so more than 20
        // pages still gives 60 slots.
        this((Config.read(Config.NIGHT_CUBE.maxPages)) * SLOTS_PER_PAGE);
    }

    public NightCubeItemHandler(int capacitySlots) {
        this(normalizeCapacity(capacitySlots), true);
    }

    /**
     * Capacity must already be a whole number of pages here; the slot arrays and item storage all
     * use this one size.
     */
    private NightCubeItemHandler(int normalizedCapacity, boolean applyInitial) {
        super(normalizedCapacity);
        this.functionalSlotCount = normalizedCapacity;
        this.entryLoadout = new String[normalizedCapacity];
        this.entryDisabledFeatures = new String[normalizedCapacity];
        if (applyInitial) applyInitialUnlock();
    }

    private static int normalizeCapacity(int capacitySlots) {
        // Page count is clamped to 1..20. Examples: 10 slots gives 3 pages (9 slots), 0 gives 1
        // page (3 slots), 100 gives 20 pages (60 slots).
        int pages = Math.min(MAX_CAPACITY / SLOTS_PER_PAGE,
                Math.max(1, capacitySlots / SLOTS_PER_PAGE));
        return pages * SLOTS_PER_PAGE;
    }

    /**
     * The configured default is allocated only within the first min(capacity, 18) slots and added
     * to any existing permanent bits.
     */
    private void applyInitialUnlock() {
        int defaultUnlock = (Config.read(Config.NIGHT_CUBE.initialUnlockedSlots));
        // Initial permanent unlocks are limited to the first 18 slots.
        permanentUnlocked.or(NightCubeUnlocks.allocate(
                Math.min(functionalSlotCount, 18),
                permanentUnlocked,
                defaultUnlock));
    }

    // ── Slot queries ──────────────────────────────────────────────────────────

    /** Number of functional slots of this cube. */
    public int getFunctionalSlotCount() {
        return functionalSlotCount;
    }

    private boolean isFunctionalSlot(int slot) {
        return slot >= 0 && slot < functionalSlotCount;
    }

    /** Whether the slot physically contains an item. */
    public boolean hasStackInSlot(int physicalSlot) {
        return physicalSlot >= 0 && physicalSlot < getSlots() && !getStackInSlot(physicalSlot).m_41619_();
    }

    /** Whether the slot is currently unlocked, permanently or temporarily. */
    public boolean isSlotUnlocked(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        return permanentUnlocked.get(physicalSlot) || temporaryUnlocked.get(physicalSlot);
    }

    /** Whether the slot is permanently unlocked. */
    public boolean isPermanentlyUnlocked(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) && permanentUnlocked.get(physicalSlot);
    }

    /** Installed content ID in a slot. */
    public String getEntryId(int physicalSlot) {
        // Out-of-range slots read as empty (null) instead of throwing.
        return isFunctionalSlot(physicalSlot) ? entryLoadout[physicalSlot] : null;
    }

    /** Whether every feature of the installed content is disabled. */
    public boolean isEntryDisabled(int physicalSlot) {
        // "__ALL__" is the marker for "every feature disabled"; any other non-null value names a
        // single disabled feature.
        return "__ALL__".equals(getEntryDisabledFeature(physicalSlot));
    }

    @Nullable
    public String getEntryDisabledFeature(int physicalSlot) {
        return isFunctionalSlot(physicalSlot) ? entryDisabledFeatures[physicalSlot] : null;
    }

    /** Installs content and immediately clears any overflow for the same slot. */
    public boolean setEntryLoadout(int physicalSlot, String entryId, boolean disabled) {
        // Blank or null IDs and non-functional slots are refused with false.
        if (!isFunctionalSlot(physicalSlot) || entryId == null || entryId.isBlank()) return false;
        // disabled=true stores "__ALL__"; false clears any single-feature disable as well.
        String disabledFeature = disabled ? "__ALL__" : null;
        // Reinstalling the same entry in the same disabled state is a no-op and leaves overflow
        // for that slot untouched.
        if (entryId.equals(entryLoadout[physicalSlot])
                && java.util.Objects.equals(disabledFeature, entryDisabledFeatures[physicalSlot])) return false;
        // Overflow for this slot is dropped, so a later load cannot bring an old record back into
        // it.
        entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        entryLoadout[physicalSlot] = entryId;
        entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    /** Clears the installed content of a slot together with its overflow. */
    public boolean clearEntryLoadout(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        if (entryLoadout[physicalSlot] == null) return false;
        entryLoadout[physicalSlot] = null;
        entryDisabledFeatures[physicalSlot] = null;
        entryOverflow.removeIf(record -> record.slot() == physicalSlot);
        return true;
    }

    /** Preserves installed content while disabling or re-enabling its effects. */
    public boolean setEntryDisabled(int physicalSlot, boolean disabled) {
        return setEntryDisabledFeature(physicalSlot, disabled ? "__ALL__" : null);
    }

    public boolean setEntryDisabledFeature(int physicalSlot, @Nullable String disabledFeature) {
        String entryId = getEntryId(physicalSlot);
        // A blank feature name counts as enabled (null).
        if (disabledFeature != null && disabledFeature.isBlank()) disabledFeature = null;
        // An invalid slot gives a null entry ID, so this returns false before any array is
        // indexed.
        if (entryId == null || entryId.isBlank()
                || java.util.Objects.equals(entryDisabledFeatures[physicalSlot], disabledFeature)) return false;
        entryDisabledFeatures[physicalSlot] = disabledFeature;
        return true;
    }

    /** Whether every functional slot is permanently unlocked. */
    public boolean isFullyUnlocked() {
        // The first clear bit lies at or beyond the capacity only when every functional slot is
        // set.
        return permanentUnlocked.nextClearBit(0) >= functionalSlotCount;
    }

    /**
     * Whether every functional slot is accessible to the player after refreshing unlocks.
     */
    public boolean isFullyAccessible(@Nullable Player player) {
        // Recomputes temporary unlocks first, so the answer reflects the player's current state.
        refreshUnlocks(player);
        return getEffectiveUnlocked().nextClearBit(0) >= functionalSlotCount;
    }

    /** Current access mask = permanent unlocks + temporary card bonuses. */
    public BitSet getEffectiveUnlocked() {
        // Permanent bits are trimmed to the capacity before temporary ones are added.
        BitSet result = permanentUnlocked.get(0, functionalSlotCount);
        result.or(temporaryUnlocked);
        return result;
    }

    /** Reapplies current identity and card-derived access without changing physical storage. */
    public void refreshUnlocks(@Nullable Player player) {
        refreshUnlocksAndSnapshot(player);
    }

    /** Reapplies current access and returns the content snapshot used for it. */
    public NightCubeContentHandler.SlotEntry[] refreshUnlocksAndSnapshot(@Nullable Player player) {
        // Extra slots from the config apply only when a non-null player is a lich.
        int lichExtra = player != null && LichHelper.isLich(player)
                ? (Config.read(Config.NIGHT_CUBE.lichExtraSlots)) : 0;
        NightCubeContentHandler.SlotEntry[] contents = NightCubeContentHandler.snapshotContents(this, player);
        BitSet effectiveUnlocked = NightCubeUnlocks.resolve(
                functionalSlotCount, permanentUnlocked, lichExtra,
                index -> contents[index] == null || NightCubeFeatureHelper.isAllDisabled(contents[index].stack()) ? 0
                        : contents[index].content().getBonusSlots(contents[index].stack()),
                index -> contents[index] == null || NightCubeFeatureHelper.isAllDisabled(contents[index].stack()) ? null
                        : contents[index].content().getContentId());
        // Temporary unlocks are rebuilt from scratch as effective minus permanent, so the two
        // masks never overlap.
        temporaryUnlocked.clear();
        temporaryUnlocked.or(effectiveUnlocked);
        temporaryUnlocked.andNot(permanentUnlocked);
        return contents;
    }

    /**
     * Returns the number of pages up to and including the highest unlocked slot, at least one.
     */
    public int getUnlockedPages() {
        // Example: highest unlocked slot 7 gives 7 / 3 + 1 = 3 pages; with none unlocked, -1 / 3 +
        // 1 = 1 page.
        int highest = -1;
        for (int i = 0; i < functionalSlotCount; i++) {
            if (isSlotUnlocked(i)) highest = i;
        }
        return Math.max(1, highest / SLOTS_PER_PAGE + 1);
    }

    /**
     * Returns the unlocked functional slots, permanent and temporary, as an array.
     */
    public int[] getUnlockedSlotsArray() {
        // Cloned so the stored permanent mask is not changed by the OR.
        BitSet snapshot = (BitSet) permanentUnlocked.clone();
        snapshot.or(temporaryUnlocked);
        return toIntArray(snapshot.get(0, functionalSlotCount));
    }

    /**
     * Replaces the permanent and temporary unlock masks with the given slot arrays.
     */
    public void applyUnlockSnapshot(int[] permanentSlots, int[] effectiveSlots) {
        permanentUnlocked.clear();
        for (int slot : permanentSlots) {
            // Permanent unlocks in a snapshot are held to the first 18 slots, the same limit as
            // unlockSlot.
            if (slot >= 0 && slot < 18) permanentUnlocked.set(slot);
        }

        temporaryUnlocked.clear();
        for (int slot : effectiveSlots) {
            // Slots outside the capacity are dropped.
            if (slot >= 0 && slot < functionalSlotCount) temporaryUnlocked.set(slot);
        }
        // Temporary unlocks never overlap permanent ones.
        temporaryUnlocked.andNot(permanentUnlocked);
    }

    /** Returns a copy of the permanent unlock BitSet. */
    public BitSet getPermanentUnlocked() {
        return (BitSet) permanentUnlocked.clone();
    }

    private static int[] toIntArray(BitSet set) {
        // Array size equals the bit count, so the loop fills it exactly, in ascending slot order.
        int[] arr = new int[set.cardinality()];
        int idx = 0;
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            arr[idx++] = i;
        }
        return arr;
    }

    // ── Unlock management ─────────────────────────────────────────────────────

    /** Permanently unlocks a slot; only the first 18 slots can be unlocked this way. */
    public boolean unlockSlot(int physicalSlot) {
        if (!isFunctionalSlot(physicalSlot)) return false;
        // Slots from 18 upward are never made permanent; they open only through temporary unlocks.
        if (physicalSlot >= 18 || permanentUnlocked.get(physicalSlot)) return false;
        permanentUnlocked.set(physicalSlot);
        return true;
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // deserializeNBT reads the loadout list only when SchemaVersion is at least 3.
        tag.m_128405_("SystemVersion", 600);
        tag.m_128405_("SchemaVersion", 3);
        tag.m_128405_("StoredCapacity", functionalSlotCount);
        // Permanent unlocks are stored as a list of slot indices, not as a bit mask.
        tag.m_128385_(UNLOCKED_SLOTS_TAG, toIntArray(permanentUnlocked));

        ListTag entryTag = new ListTag();
        for (int slot = 0; slot < functionalSlotCount; slot++) {
            String entryId = entryLoadout[slot];
            if (entryId == null || entryId.isBlank()) continue;
            CompoundTag record = new CompoundTag();
            record.m_128405_("Slot", slot);
            record.m_128359_("Entry", entryId);
            // An entry with nothing disabled writes neither "Disabled" nor "DisabledFeature".
            writeDisabledFeature(record, entryDisabledFeatures[slot]);
            entryTag.add(record);
        }
        if (!entryTag.isEmpty()) tag.m_128365_("EntryLoadout", entryTag);
        if (!entryOverflow.isEmpty()) {
            ListTag overflowTag = new ListTag();
            // Overflow keeps its original slot numbers, so it can be reinstalled if the capacity
            // grows.
            for (EntryOverflowRecord record : entryOverflow) {
                if (record.entry() == null || record.entry().isBlank()) continue;
                CompoundTag overflow = new CompoundTag();
                overflow.m_128405_("Slot", record.slot());
                overflow.m_128359_("Entry", record.entry());
                writeDisabledFeature(overflow, record.disabledFeature());
                overflowTag.add(overflow);
            }
            if (!overflowTag.isEmpty()) tag.m_128365_("EntryLoadoutOverflow", overflowTag);
        }
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        // Older data is converted first, so everything below reads only the current layout.
        if (!NightCubeStorage.isCurrent(nbt)) {
            nbt = NightCubeStorage.retireLegacy(nbt, functionalSlotCount,
                    (Config.read(Config.NIGHT_CUBE.initialUnlockedSlots)));
        }


        permanentUnlocked.clear();
        permanentUnlocked.or(NightCubeStorage.permanentSlots(nbt,
                (Config.read(Config.NIGHT_CUBE.initialUnlockedSlots))));

        // All state is reset before reading, so nothing from an earlier load survives keys that
        // are missing.
        temporaryUnlocked.clear();
        Arrays.fill(entryLoadout, null);
        Arrays.fill(entryDisabledFeatures, null);
        entryOverflow.clear();
        // Physical stacks are always emptied; content lives only in the loadout arrays.
        for (int slot = 0; slot < getSlots(); slot++) setStackInSlot(slot, ItemStack.f_41583_);

        // 9 is the NBT list tag type and 10 the compound type; other element types are not read as
        // records.
        if (nbt.m_128451_("SchemaVersion") >= 3
                && nbt.m_128425_("EntryLoadout", 9)) {
            ListTag entryTag = nbt.m_128437_("EntryLoadout", 10);
            for (int index = 0; index < entryTag.size(); index++) {
                CompoundTag record = entryTag.m_128728_(index);
                int slot = record.m_128451_("Slot");
                String entryId = record.m_128461_("Entry");
                // Negative slots and blank IDs fall through both branches and are dropped.
                if (isFunctionalSlot(slot) && !entryId.isBlank()) {
                    installEntryRecord(slot, entryId, readDisabledFeature(record));
                } else if (slot >= functionalSlotCount && !entryId.isBlank()) {
                    // Entries beyond the current capacity are kept as overflow.
                    entryOverflow.add(new EntryOverflowRecord(slot, entryId,
                            readDisabledFeature(record)));
                }
            }
        }

        // Read after the main loadout, so an overflow record can only fill a slot left free there;
        // otherwise it stays overflow.
        if (nbt.m_128425_("EntryLoadoutOverflow", 9)) {
            ListTag overflowTag = nbt.m_128437_("EntryLoadoutOverflow", 10);
            for (int index = 0; index < overflowTag.size(); index++) {
                CompoundTag overflow = overflowTag.m_128728_(index);
                int slot = overflow.m_128451_("Slot");
                String entryId = overflow.m_128461_("Entry");
                if (entryId.isBlank()) continue;
                if (isFunctionalSlot(slot)) {
                    installEntryRecord(slot, entryId, readDisabledFeature(overflow));
                } else if (slot >= functionalSlotCount) {
                    entryOverflow.add(new EntryOverflowRecord(slot, entryId,
                            readDisabledFeature(overflow)));
                }
            }
        }
    }

    private void installEntryRecord(int slot, String entryId, @Nullable String disabledFeature) {
        if (!isFunctionalSlot(slot) || entryId == null || entryId.isBlank()) return;
        // An exact duplicate of what the slot already holds is ignored instead of being added to
        // overflow.
        if (entryId.equals(entryLoadout[slot])
                && java.util.Objects.equals(disabledFeature, entryDisabledFeatures[slot])) return;
        // The first record for a slot wins; later conflicting records are kept as overflow, not
        // overwritten.
        if (entryLoadout[slot] != null) {
            entryOverflow.add(new EntryOverflowRecord(slot, entryId, disabledFeature));
            return;
        }
        entryLoadout[slot] = entryId;
        entryDisabledFeatures[slot] = disabledFeature;
    }

    @Nullable
    private static String readDisabledFeature(CompoundTag record) {
        // The "Disabled" flag takes precedence over any "DisabledFeature" name in the same record.
        if (record.m_128471_("Disabled")) return "__ALL__";
        String feature = record.m_128461_("DisabledFeature");
        return feature.isBlank() ? null : feature;
    }

    private static void writeDisabledFeature(CompoundTag record, @Nullable String feature) {
        // "__ALL__" is stored as a boolean flag, so the marker string itself is never written.
        if ("__ALL__".equals(feature)) {
            record.m_128379_("Disabled", true);
        } else if (feature != null) {
            record.m_128359_("DisabledFeature", feature);
        }
    }

    /** Flat physical slot for a given page and offset. */
    public static int toPhysicalSlot(int page, int offset) {
        // No range check: offsets are expected to be in 0..2 and the result may lie beyond the
        // capacity.
        return page * SLOTS_PER_PAGE + offset;
    }

}
