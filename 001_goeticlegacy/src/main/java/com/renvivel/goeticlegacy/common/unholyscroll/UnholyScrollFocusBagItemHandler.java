/*
 * Keeps up to five IFocus items on a parent item stack and serves them as that stack's
 * item-handler capability, with one selected slot. A slot counts as filled when m_41619_ returns
 * false for its stack. Loading runs through deserializeNBT, which calls loadValidated; if that
 * throws, a copy of the raw tag is kept in rejectedData and the slots are emptied. While
 * rejectedData is set, setStackInSlot throws, insertItem and extractItem change nothing, selection
 * calls return false, and serializeNBT writes the kept tag back. Each selection or content change
 * ends in markDirty, and onContentsChanged moves the selection on when the selected slot empties.
 */
package com.renvivel.goeticlegacy.common.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.mojang.logging.LogUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class UnholyScrollFocusBagItemHandler extends ItemStackHandler implements ICapabilityProvider {
    /**
     * Also the Size every version-1 tag must carry; a legacy tag must carry 1 but still loads into
     * this many slots.
     */
    public static final int SLOT_COUNT = 5;
    private static final int FORMAT_VERSION = 1;
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ItemStack parentStack;
    private final LazyOptional<UnholyScrollFocusBagItemHandler> lazyOptional;
    /**
     * -1 means nothing is selected; otherwise it names a filled slot in 0..4, which loadValidated
     * checks and onContentsChanged keeps true.
     */
    private int selectedSlot = -1;
    // Raw NBT kept when loading fails; while set, the contents cannot be changed.
    @Nullable
    private CompoundTag rejectedData;

    public UnholyScrollFocusBagItemHandler(ItemStack parentStack) {
        super(SLOT_COUNT);
        this.parentStack = parentStack;
        // The capability hands out this handler itself, so callers work on the same slots that are
        // serialized.
        this.lazyOptional = LazyOptional.of(() -> this);
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        // The slot index is ignored, so every slot accepts the same items.
        return stack.m_41720_() instanceof IFocus;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public void setStackInSlot(int slot, @NotNull ItemStack stack) {
        // The index check runs before the quarantine check, so a bad index fails first even on
        // quarantined data.
        this.validateSlotIndex(slot);
        if (this.rejectedData != null)
            throw new IllegalStateException("Unholy Scroll focus data is quarantined");
        // A stack for which m_41619_ is true always passes, so a slot can be cleared; any other
        // stack must be an IFocus with m_41613_ exactly 1.
        if (!stack.m_41619_() && (!this.isItemValid(slot, stack) || stack.m_41613_() != 1))
            throw new IllegalArgumentException("Invalid Unholy Scroll focus item in slot " + slot);
        super.setStackInSlot(slot, stack);
    }

    @Override
    @NotNull
    public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        // Handing the whole stack back signals that nothing was inserted.
        return this.rejectedData == null ? super.insertItem(slot, stack, simulate) : stack;
    }

    @Override
    @NotNull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return this.rejectedData == null ? super.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
    }

    public ItemStack getFocus() {
        return selectedSlot < 0 ? ItemStack.f_41583_ : getStackInSlot(selectedSlot);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public boolean selectSlot(int slot) {
        if (this.rejectedData != null)
            return false;
        // Out-of-range or unfilled slots are refused; choosing the slot that is already selected
        // returns true without touching the parent tag.
        if (slot < 0 || slot >= SLOT_COUNT || getStackInSlot(slot).m_41619_()) {
            return false;
        }
        if (selectedSlot != slot) {
            selectedSlot = slot;
            markDirty();
        }
        return true;
    }

    public boolean cycleSelection(int direction) {
        if (this.rejectedData != null) {
            return false;
        }
        // Cycling needs an existing selection and a step of exactly one slot either way.
        if ((direction != -1 && direction != 1) || selectedSlot < 0) {
            return false;
        }

        // Steps through the other four slots in order and stops at the first filled one; floorMod
        // keeps the wrap positive, e.g. selected 0 and direction -1 gives floorMod(-1, 5) = 4. It
        // returns false when no other slot is filled.
        for (int step = 1; step < SLOT_COUNT; step++) {
            int slot = Math.floorMod(selectedSlot + direction * step, SLOT_COUNT);
            if (!getStackInSlot(slot).m_41619_()) {
                return slot != selectedSlot && selectSlot(slot);
            }
        }
        return false;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // With no selection, the first filled slot from 0 becomes selected; if the selected slot
        // was emptied, the search starts at the next slot and wraps, e.g. selected 4 starts at 0.
        // The result is -1 when all slots are empty.
        if (selectedSlot < 0) {
            selectedSlot = firstOccupiedFrom(0);
        } else if (getStackInSlot(selectedSlot).m_41619_()) {
            selectedSlot = firstOccupiedFrom((selectedSlot + 1) % SLOT_COUNT);
        }
        // Runs on every change, even when the selection stays the same, so the parent stack is
        // always marked.
        markDirty();
    }

    private int firstOccupiedFrom(int start) {
        // Scans each slot once, starting at start and wrapping past the last slot.
        for (int offset = 0; offset < SLOT_COUNT; offset++) {
            int slot = (start + offset) % SLOT_COUNT;
            if (!getStackInSlot(slot).m_41619_())
                return slot;
        }
        return -1;
    }

    // Toggles a flag on the parent stack so its NBT changes and gets synced.
    private void markDirty() {
        CompoundTag nbt = parentStack.m_41784_();
        nbt.m_128379_("goety-dirty", !nbt.m_128471_("goety-dirty"));
    }

    @Override
    public CompoundTag serializeNBT() {
        if (this.rejectedData != null)
            return this.rejectedData.m_6426_();
        CompoundTag tag = super.serializeNBT();
        // loadValidated only accepts a Version of 1 and requires SelectedSlot as an int when
        // Version is present.
        tag.m_128405_("Version", FORMAT_VERSION);
        tag.m_128405_("SelectedSlot", selectedSlot);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        try {
            loadValidated(nbt);
            this.rejectedData = null;
        } catch (RuntimeException exception) {
            // Slots and selection are set directly rather than through setStackInSlot, so
            // onContentsChanged and markDirty do not run.
            this.rejectedData = nbt.m_6426_();
            this.stacks = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
            this.selectedSlot = -1;
            LOGGER.error("Invalid Unholy Scroll focus data preserved without loading; repair the item NBT before editing it", exception);
        }
    }

    // Tag type ids: 3 = int, 9 = list, 10 = compound.
    private void loadValidated(CompoundTag nbt) {
        // A tag without Version is legacy format; a present Version must be an int equal to 1, and
        // a present Size must be an int.
        boolean legacy = !nbt.m_128441_("Version");
        int version = legacy ? 0 : nbt.m_128451_("Version");
        if (!legacy && (!nbt.m_128425_("Version", 3) || version != FORMAT_VERSION)
                || nbt.m_128441_("Size") && !nbt.m_128425_("Size", 3)) {
            throw new IllegalArgumentException("Unsupported Unholy Scroll focus data version or size type");
        }
        // Size defaults to 1 for legacy and 5 otherwise and must equal that default, e.g. a
        // version-1 tag with Size 3 is rejected.
        int size = nbt.m_128441_("Size") ? nbt.m_128451_("Size") : legacy ? 1 : SLOT_COUNT;
        if (size != (legacy ? 1 : SLOT_COUNT)) {
            throw new IllegalArgumentException("Unexpected Unholy Scroll focus slot count: " + size);
        }
        if (nbt.m_128441_("Items") && !nbt.m_128425_("Items", 9)) {
            throw new IllegalArgumentException("Invalid Unholy Scroll focus item list");
        }

        NonNullList<ItemStack> loaded = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
        boolean[] seen = new boolean[SLOT_COUNT];
        // Entries are fetched as compounds; if fewer come back than the raw Items list holds, some
        // entry has another type and loading fails.
        ListTag items = nbt.m_128437_("Items", 10);
        if (nbt.m_128441_("Items") && items.size() != ((ListTag)nbt.m_128423_("Items")).size()) {
            throw new IllegalArgumentException("Invalid Unholy Scroll focus item entry type");
        }
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.m_128728_(i);
            if (!entry.m_128425_("Slot", 3)) {
                throw new IllegalArgumentException("Missing Unholy Scroll focus slot index");
            }
            int slot = entry.m_128451_("Slot");
            // Each entry needs an int Slot in 0..size-1 that no earlier entry used; for legacy
            // data only slot 0 is allowed.
            if (slot < 0 || slot >= size || seen[slot]) {
                throw new IllegalArgumentException("Invalid or duplicate Unholy Scroll focus slot: " + slot);
            }
            seen[slot] = true;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (stack.m_41619_() || !isItemValid(slot, stack) || stack.m_41613_() != 1) {
                throw new IllegalArgumentException("Invalid Unholy Scroll focus item in slot " + slot);
            }
            loaded.set(slot, stack);
        }

        // Legacy data selects slot 0 if it is filled, otherwise -1; newer data reads SelectedSlot,
        // whose type is checked on the next line before the value is used.
        int selected = legacy ? loaded.get(0).m_41619_() ? -1 : 0 : nbt.m_128451_("SelectedSlot");
        if (!legacy && !nbt.m_128425_("SelectedSlot", 3)) {
            throw new IllegalArgumentException("Missing Unholy Scroll selected focus slot");
        }
        // -1 is only allowed when Items is empty, and any other value must point at a filled slot,
        // e.g. one item in slot 2 with SelectedSlot 0 is rejected.
        if (selected < -1 || selected >= SLOT_COUNT || selected == -1 && !items.isEmpty()
                || selected >= 0 && loaded.get(selected).m_41619_()) {
            throw new IllegalArgumentException("Invalid Unholy Scroll selected focus slot: " + selected);
        }

        // The fields are assigned only after every check passes, so a throw leaves them untouched
        // until the catch resets them.
        this.stacks = loaded;
        this.selectedSlot = selected;
        onLoad();
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Only the item-handler capability is served; any other capability gets an empty result.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return lazyOptional.cast();
        }
        return LazyOptional.empty();
    }
}
