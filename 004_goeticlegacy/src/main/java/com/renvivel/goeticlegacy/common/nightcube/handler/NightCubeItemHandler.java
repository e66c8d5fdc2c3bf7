/*
 * Holds the night cube's item slots: a functional area of whole three-slot pages, plus one extra
 * slot right after it that getSacrificeSlot returns. Access to functional slots comes from two bit
 * sets: permanent unlocks, which are saved, and temporary unlocks, which refreshUnlocks recomputes
 * from the player and the contents of the slots through NightCubeUnlocks.resolve. reconcile runs
 * that refresh, then ejects stacks from slots that are not effectively unlocked and adds any
 * pending overflow items. Loading passes saved NBT through NightCubeStorage.migrate first, and
 * stacks that cannot be placed wait in the overflow list until drained.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.content.spellstone.TheCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.util.LichHelper;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeFeatureHelper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

public class NightCubeItemHandler extends ItemStackHandler {
	public static final int SLOTS_PER_PAGE = 3;
	/**
	 * Matches the 20-page cap in normalizeCapacity, which gives 20 * 3 = 60 slots.
	 */
	public static final int MAX_CAPACITY = 60;
	/**
	 * Permanent unlock indices below this bound (90) are kept even when they lie beyond the
	 * current capacity, so saved unlocks survive a capacity change.
	 */
	public static final int MAX_LEGACY_SLOTS = 30 * SLOTS_PER_PAGE;

	// Slot layout constants (page offset 0 = Spellstone, 1 = Scroll, 2 = Book)
	public static final int OFFSET_SPELLSTONE = 0;
	public static final int OFFSET_SCROLL = 1;
	public static final int OFFSET_BOOK = 2;

	@FunctionalInterface
	public interface SlotChangeListener {
		void onSlotChanged(int slot, ItemStack oldStack, ItemStack newStack);
	}

	private static final String ITEMS_TAG = "Items";
	private static final String UNLOCKED_SLOTS_TAG = "UnlockedSlots";
	private static final String LEGACY_MASK_TAG = "UnlockedMask";
	private static final String LEGACY_PAGES_TAG = "UnlockedPages";
	private static final String OVERFLOW_ITEMS_TAG = "OverflowItems";

	/**
	 * Always a multiple of 3 between 3 and 60; it is also the index of the sacrifice slot.
	 */
	private final int functionalSlotCount;
	private final BitSet permanentUnlocked = new BitSet();
	/**
	 * Holds only slots granted by bonuses; refreshUnlocks and applyUnlockSnapshot keep it disjoint
	 * from permanentUnlocked.
	 */
	private final BitSet temporaryUnlocked = new BitSet();
	/**
	 * Stacks that could not be placed when loading; they are saved again by serializeNBT until
	 * drainOverflow hands them out.
	 */
	private final List<ItemStack> overflowItems = new ArrayList<>();

	@Nullable
	private SlotChangeListener changeListener;

	public NightCubeItemHandler() {
		this(Config.NIGHT_CUBE.maxPages.get() * SLOTS_PER_PAGE);
	}

	public NightCubeItemHandler(int capacitySlots) {
		this(normalizeCapacity(capacitySlots), true);
	}

	private NightCubeItemHandler(int normalizedCapacity, boolean applyInitial) {
		// The extra slot at index normalizedCapacity is the sacrifice slot.
		super(normalizedCapacity + 1);
		this.functionalSlotCount = normalizedCapacity;
		if (applyInitial) {
			this.applyInitialUnlock();
		}
	}

	private static int normalizeCapacity(int capacitySlots) {
		// Rounds down to whole pages and clamps to 1..20, e.g. 10 gives 3 pages (9 slots), 2 gives
		// 1 page (3 slots) and 100 gives 20 pages (60 slots).
		int pages = Math.min(20, Math.max(1, capacitySlots / SLOTS_PER_PAGE));
		return pages * SLOTS_PER_PAGE;
	}

	private void applyInitialUnlock() {
		int slotCount = Config.NIGHT_CUBE.initialUnlockedSlots.get();
		// Unlocks the first N slots from config, clipped so no bit lands at or past the functional
		// area.
		for (int i = 0; i < slotCount && i < this.functionalSlotCount; i++) {
			this.permanentUnlocked.set(i);
		}
	}

	public int getFunctionalSlotCount() {
		return functionalSlotCount;
	}
	public int getSacrificeSlot() {
		return functionalSlotCount;
	}
	private boolean isFunctionalSlot(int slot) {
		return slot >= 0 && slot < functionalSlotCount;
	}

	public boolean hasStackInSlot(int physicalSlot) {
		// Bounded by getSlots, so the sacrifice slot counts here even though isSlotUnlocked
		// rejects it.
		return physicalSlot >= 0 && physicalSlot < getSlots() && !getStackInSlot(physicalSlot).m_41619_();
	}

	public boolean isSlotUnlocked(int physicalSlot) {
		if (!isFunctionalSlot(physicalSlot)) {
			return false;
		}
		return permanentUnlocked.get(physicalSlot)
			|| temporaryUnlocked.get(physicalSlot);
	}

	public boolean isPermanentlyUnlocked(int physicalSlot) {
		return isFunctionalSlot(physicalSlot) && permanentUnlocked.get(physicalSlot);
	}

	public boolean isFullyUnlocked() {
		// True only when the first clear bit lies at or past capacity; extra permanent bits beyond
		// capacity play no part.
		return permanentUnlocked.nextClearBit(0) >= functionalSlotCount;
	}

	public boolean isFullyAccessible(@Nullable Player player) {
		refreshUnlocks(player);
		return getEffectiveUnlocked().nextClearBit(0) >= functionalSlotCount;
	}

	public BitSet getEffectiveUnlocked() {
		// Clipping drops permanent bits beyond capacity; temporary bits are already within range.
		BitSet effective = permanentUnlocked.get(0, functionalSlotCount);
		effective.or(temporaryUnlocked);
		return effective;
	}

	public void refreshUnlocks(@Nullable Player player) {
		// Identity bonus slots apply only with a non-null player, the config switch on and the
		// player a lich; otherwise zero.
		int identity = player != null && Config.NIGHT_CUBE.enableLichBonusSlots.get() && LichHelper.isLich(player)
			? Config.NIGHT_CUBE.lichBonusSlotCount.get() : 0;
		NightCubeContentHandler.SlotEntry[] contents = NightCubeContentHandler.snapshotContents(this);
		for (int i = 0; i < contents.length; i++) {
			NightCubeContentHandler.SlotEntry entry = contents[i];
			// Entries whose features are all disabled, or whose content cannot work for this
			// player, are blanked so they grant no bonus slots and do not count as TheCubeContent.
			if (entry != null && (NightCubeFeatureHelper.isAllDisabled(entry.stack())
				|| player != null && !NightCubeContentHandler.canContentFunction(player, entry.content()))) {
				contents[i] = null;
			}
		}
		// Bonus per slot comes from the content's getBonusSlots; the boost multiplier applies when
		// any reachable slot holds TheCubeContent.
		BitSet effective = NightCubeUnlocks.resolve(
			functionalSlotCount,
			permanentUnlocked,
			identity,
			slot -> contents[slot] == null ? 0 : contents[slot].content().getBonusSlots(contents[slot].stack()),
			slots -> {
				for (int i = slots.nextSetBit(0); i >= 0; i = slots.nextSetBit(i + 1)) {
					if (contents[i] != null && contents[i].content() instanceof TheCubeContent) {
						return true;
					}
				}
				return false;
			},
			Config.THE_CUBE.contentBoostMultiplier.get());
		this.temporaryUnlocked.clear();
		this.temporaryUnlocked.or(effective);
		// Subtracting the permanent set keeps temporary holding only bonus-granted slots.
		this.temporaryUnlocked.andNot(this.permanentUnlocked);
	}

	public List<ItemStack> reconcile(@Nullable Player player) {
		refreshUnlocks(player);
		BitSet invalid = new BitSet();
		// Every functional slot outside the effective set is ejected; the sacrifice slot lies
		// outside this range and is left alone.
		invalid.set(0, functionalSlotCount);
		invalid.andNot(getEffectiveUnlocked());
		List<ItemStack> result = ejectItems(invalid);
		result.addAll(drainOverflow());
		return result;
	}

	public int getUnlockedPages() {
		int highest = -1;
		for (int i = 0; i < functionalSlotCount; i++) {
			if (isSlotUnlocked(i)) {
				highest = i;
			}
		}
		// Java division truncates toward zero, so with nothing unlocked highest is -1, giving 0 +
		// 1 = 1 page; with slot 7 highest, 7 / 3 + 1 = 3 pages.
		return Math.max(1, (highest / SLOTS_PER_PAGE) + 1);
	}

	public int[] getUnlockedSlotsArray() {
		BitSet union = (BitSet) permanentUnlocked.clone();
		union.or(temporaryUnlocked);
		return toIntArray(union.get(0, functionalSlotCount));
	}

	/**
	 * Permanent indices up to 89 are accepted; effective indices are clipped to capacity and then
	 * lose any permanent slot, so effective may list permanent slots too.
	 */
	public void applyUnlockSnapshot(int[] permanent, int[] effective) {
		this.permanentUnlocked.clear();
		for (int slot : permanent) {
			if (slot >= 0 && slot < MAX_LEGACY_SLOTS) {
				this.permanentUnlocked.set(slot);
			}
		}
		this.temporaryUnlocked.clear();
		for (int slot : effective) {
			if (slot >= 0 && slot < functionalSlotCount) {
				this.temporaryUnlocked.set(slot);
			}
		}
		this.temporaryUnlocked.andNot(this.permanentUnlocked);
	}

	public BitSet getPermanentUnlocked() {
		return (BitSet) permanentUnlocked.clone();
	}

	private static int[] toIntArray(BitSet set) {
		int[] values = new int[set.cardinality()];
		int index = 0;
		// Indices come out in ascending order.
		for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
			values[index++] = i;
		}
		return values;
	}

	/**
	 * Returns true only when the slot was newly made permanent.
	 */
	public boolean unlockSlot(int physicalSlot) {
		if (!isFunctionalSlot(physicalSlot)) {
			return false;
		}
		if (this.permanentUnlocked.get(physicalSlot)) {
			return false;
		}
		this.permanentUnlocked.set(physicalSlot);
		return true;
	}

	public boolean hasOverflowItems() {
		return !this.overflowItems.isEmpty();
	}

	public List<ItemStack> drainOverflow() {
		if (this.overflowItems.isEmpty()) {
			// An immutable empty list is returned when nothing is pending; otherwise a copy is
			// returned and the list is cleared.
			return List.of();
		}
		List<ItemStack> drained = new ArrayList<>(this.overflowItems);
		this.overflowItems.clear();
		return drained;
	}

	private List<ItemStack> ejectItems(BitSet slots) {
		List<ItemStack> ejected = new ArrayList<>();
		// Indices at or past capacity are skipped, so the sacrifice slot cannot be ejected here.
		for (int i = slots.nextSetBit(0); i >= 0 && i < functionalSlotCount; i = slots.nextSetBit(i + 1)) {
			ItemStack existing = getStackInSlot(i);
			if (!existing.m_41619_()) {
				// A copy is taken before the slot is overwritten with ItemStack.f_41583_.
				ejected.add(existing.m_41777_());
				setStackInSlot(i, ItemStack.f_41583_);
			}
		}
		return ejected;
	}

	public List<ItemStack> ejectSlots(BitSet slots) {
		return ejectItems(slots);
	}

	@Override
	public CompoundTag serializeNBT() {
		CompoundTag tag = new CompoundTag();
		ListTag listTag = new ListTag();
		for (int i = 0; i < functionalSlotCount; i++) {
			ItemStack stack = getStackInSlot(i);
			if (!stack.m_41619_()) {
				CompoundTag itemTag = new CompoundTag();
				itemTag.m_128405_("Slot", i);
				stack.m_41739_(itemTag);
				listTag.add(itemTag);
			}
		}
		tag.m_128365_(ITEMS_TAG, listTag);
		// SchemaVersion and StoredCapacity let NightCubeStorage.migrate tell this layout from
		// legacy data and know the slot bound it was written with.
		tag.m_128405_("SchemaVersion", 2);
		tag.m_128405_("StoredCapacity", functionalSlotCount);
		if (!getStackInSlot(getSacrificeSlot()).m_41619_()) {
			tag.m_128365_("Sacrifice", getStackInSlot(getSacrificeSlot()).m_41739_(new CompoundTag()));
		}
		// Written in full, including indices past capacity, so they survive a later capacity
		// change.
		tag.m_128385_(UNLOCKED_SLOTS_TAG, toIntArray(permanentUnlocked));

		if (!overflowItems.isEmpty()) {
			ListTag overflowTag = new ListTag();
			for (ItemStack stack : overflowItems) {
				if (!stack.m_41619_()) {
					overflowTag.add(stack.m_41739_(new CompoundTag()));
				}
			}
			if (!overflowTag.isEmpty()) {
				tag.m_128365_(OVERFLOW_ITEMS_TAG, overflowTag);
			}
		}

		return tag;
	}

	@Override
	public void deserializeNBT(CompoundTag nbt) {
		int legacyPages = Config.NIGHT_CUBE.legacyMigrationPages.get();
		// Legacy data is read with the configured page count times 3 when that is positive, else
		// with the current capacity.
		this.deserializeNBT(nbt, legacyPages > 0 ? legacyPages * SLOTS_PER_PAGE : functionalSlotCount);
	}

	public void deserializeNBT(CompoundTag nbt, int legacyCapacity) {
		// Migration moves out-of-range, duplicate or ambiguous item entries into OverflowItems
		// before anything is read.
		nbt = NightCubeStorage.migrate(nbt, this.functionalSlotCount, legacyCapacity);
		this.permanentUnlocked.clear();
		// Tag type ids: 3 = int, 9 = list, 10 = compound, 11 = int array
		if (nbt.m_128425_(UNLOCKED_SLOTS_TAG, 11)) {
			for (int slot : nbt.m_128465_(UNLOCKED_SLOTS_TAG)) {
				if (slot >= 0 && slot < MAX_LEGACY_SLOTS) {
					this.permanentUnlocked.set(slot);
				}
			}
		} else if (nbt.m_128425_(LEGACY_MASK_TAG, 3)) {
			int mask = nbt.m_128451_(LEGACY_MASK_TAG);
			for (int i = 0; i < 32; i++) {
				if ((mask & (1 << i)) != 0) {
					this.permanentUnlocked.set(i);
				}
			}
		} else if (nbt.m_128425_(LEGACY_PAGES_TAG, 3)) {
			// Pages are clamped to 0..30, e.g. 4 pages unlock slots 0 to 11.
			int pages = Math.min(30, Math.max(0, nbt.m_128451_(LEGACY_PAGES_TAG)));
			this.permanentUnlocked.set(0, pages * SLOTS_PER_PAGE);
		} else {
			this.applyInitialUnlock();
		}
		// Temporary unlocks stay empty until refreshUnlocks runs again.
		this.temporaryUnlocked.clear();

		this.overflowItems.clear();
		if (nbt.m_128425_(OVERFLOW_ITEMS_TAG, 9)) {
			ListTag overflowTag = nbt.m_128437_(OVERFLOW_ITEMS_TAG, 10);
			for (int i = 0; i < overflowTag.size(); i++) {
				ItemStack stack = ItemStack.m_41712_(overflowTag.m_128728_(i));
				if (!stack.m_41619_()) {
					this.overflowItems.add(stack);
				}
			}
		}

		// Clears every slot, sacrifice included, before refilling from the tag.
		for (int i = 0; i < getSlots(); i++) {
			setStackInSlot(i, ItemStack.f_41583_);
		}

		if (nbt.m_128425_(ITEMS_TAG, 9)) {
			ListTag listTag = nbt.m_128437_(ITEMS_TAG, 10);
			for (int i = 0; i < listTag.size(); i++) {
				CompoundTag itemTag = listTag.m_128728_(i);
				int slot = itemTag.m_128451_("Slot");
				ItemStack stack = ItemStack.m_41712_(itemTag);
				if (!stack.m_41619_()) {
					// A stack goes in only if its slot is in range and still free; a later entry
					// for a taken slot joins overflow instead.
					if (slot >= 0 && slot < this.functionalSlotCount && getStackInSlot(slot).m_41619_()) {
						setStackInSlot(slot, stack);
					} else {
						this.overflowItems.add(stack);
					}
				}
			}
		}
		// migrate always writes SchemaVersion 2, so this hinges on a Sacrifice compound being
		// present.
		if (nbt.m_128451_("SchemaVersion") >= 2 && nbt.m_128425_("Sacrifice", 10)) {
			setStackInSlot(getSacrificeSlot(), ItemStack.m_41712_(nbt.m_128469_("Sacrifice")));
		}
	}

	public static int toPhysicalSlot(int page, int offset) {
		// For example page 2, offset 1 gives 2 * 3 + 1 = 7.
		return page * SLOTS_PER_PAGE + offset;
	}

	public void setChangeListener(SlotChangeListener listener) {
		this.changeListener = listener;
	}

	@Override
	protected void onContentsChanged(int slot) {
		super.onContentsChanged(slot);
		if (changeListener != null) {
			// The listener gets the slot and its current stack; ItemStack.f_41583_ is always
			// passed as the old stack.
			changeListener.onSlotChanged(slot, ItemStack.f_41583_, getStackInSlot(slot));
		}
	}
}
