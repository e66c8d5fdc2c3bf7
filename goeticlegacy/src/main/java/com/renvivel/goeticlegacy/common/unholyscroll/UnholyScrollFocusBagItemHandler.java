/*
 * Stores up to five single-count focus items, each an IFocus, inside a parent item stack, and
 * exposes them through Forge's item handler capability. A selected slot index is kept alongside
 * the contents: selectSlot and cycleSelection move it, and onContentsChanged repairs it after any
 * content change. Every change toggles a flag on the parent stack's tag through markDirty.
 * Serialization writes a versioned tag including the selection, while deserialization validates
 * strictly and, on any failure, quarantines the raw tag: contents are cleared, edits are blocked
 * and serializeNBT hands back a copy of that tag.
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
    public static final int SLOT_COUNT = 5;
    private static final int FORMAT_VERSION = 1;
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ItemStack parentStack;
    private final LazyOptional<UnholyScrollFocusBagItemHandler> lazyOptional;
    /**
     * -1 means nothing is selected; otherwise it is an index below SLOT_COUNT whose stack has
     * m_41619_ false, a rule kept by selectSlot, onContentsChanged and loadValidated.
     */
    private int selectedSlot = -1;
    /**
     * A non-null value marks quarantine; setStackInSlot, insertItem, extractItem, selectSlot,
     * cycleSelection and serializeNBT all check it first.
     */
    @Nullable
    private CompoundTag rejectedData;

    public UnholyScrollFocusBagItemHandler(ItemStack parentStack) {
        super(SLOT_COUNT);
        this.parentStack = parentStack;
        // The optional hands out this same handler, so capability users share the state that gets
        // serialized.
        this.lazyOptional = LazyOptional.of(() -> this);
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return stack.m_41720_() instanceof IFocus;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Together with the count check in setStackInSlot and loadValidated, each slot holds at
        // most one item.
        return 1;
    }

    @Override
    public void setStackInSlot(int slot, @NotNull ItemStack stack) {
        validateSlotIndex(slot);
        // Unlike insertItem, which quietly refuses, direct writes fail loudly while quarantined.
        if (rejectedData != null) {
            throw new IllegalStateException("Unholy Scroll focus data is quarantined");
        }
        if (!stack.m_41619_() && (!isItemValid(slot, stack) || stack.m_41613_() != 1)) {
            throw new IllegalArgumentException("Invalid Unholy Scroll focus item in slot " + slot);
        }
        super.setStackInSlot(slot, stack);
    }

    @Override
    @NotNull
    public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
        // Returning the whole input stack signals that nothing was inserted, so the caller keeps
        // its item.
        return rejectedData == null ? super.insertItem(slot, stack, simulate) : stack;
    }

    @Override
    @NotNull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return rejectedData == null ? super.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
    }

    public ItemStack getFocus() {
        return selectedSlot < 0 ? ItemStack.f_41583_ : getStackInSlot(selectedSlot);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public boolean selectSlot(int slot) {
        if (rejectedData != null) {
            return false;
        }
        // Only in-range slots whose stack has m_41619_ false can be selected.
        if (slot < 0 || slot >= SLOT_COUNT || getStackInSlot(slot).m_41619_()) {
            return false;
        }
        // Re-selecting the current slot returns true without toggling the dirty flag.
        if (selectedSlot != slot) {
            selectedSlot = slot;
            markDirty();
        }
        return true;
    }

    public boolean cycleSelection(int direction) {
        // Cycling needs an existing selection and a direction of exactly -1 or 1.
        if (rejectedData != null || (direction != -1 && direction != 1) || selectedSlot < 0) {
            return false;
        }
        for (int step = 1; step < SLOT_COUNT; step++) {
            // floorMod keeps negative sums in range: from slot 0 with direction -1, step 1 gives
            // floorMod(-1, 5) = 4, then 3, 2, 1. Steps stop below SLOT_COUNT, so the current slot
            // itself is never visited.
            int slot = Math.floorMod(selectedSlot + direction * step, SLOT_COUNT);
            if (!getStackInSlot(slot).m_41619_()) {
                return slot != selectedSlot && selectSlot(slot);
            }
        }
        // Reached when no other slot has m_41619_ false, leaving the selection as it was.
        return false;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // With no selection, the first filled slot from 0 is chosen; if the selected slot was
        // emptied, the search starts at the next slot and wraps, e.g. slot 4 emptied starts at (4
        // + 1) % 5 = 0. Both yield -1 when every slot is empty.
        if (selectedSlot < 0) {
            selectedSlot = firstOccupiedFrom(0);
        } else if (getStackInSlot(selectedSlot).m_41619_()) {
            selectedSlot = firstOccupiedFrom((selectedSlot + 1) % SLOT_COUNT);
        }
        markDirty();
    }

    private int firstOccupiedFrom(int start) {
        for (int offset = 0; offset < SLOT_COUNT; offset++) {
            int slot = (start + offset) % SLOT_COUNT;
            if (!getStackInSlot(slot).m_41619_()) {
                return slot;
            }
        }
        return -1;
    }

    // Flips a flag on the parent stack so its tag changes and the stack is seen as modified.
    private void markDirty() {
        CompoundTag nbt = parentStack.m_41784_();
        // Toggling rather than setting guarantees the tag differs from its previous state on every
        // call.
        nbt.m_128379_("goety-dirty", !nbt.m_128471_("goety-dirty"));
    }

    @Override
    public CompoundTag serializeNBT() {
        if (rejectedData != null) {
            // A copy is returned so callers cannot alter the quarantined tag.
            return rejectedData.m_6426_();
        }
        CompoundTag tag = super.serializeNBT();
        tag.m_128405_("Version", FORMAT_VERSION);
        tag.m_128405_("SelectedSlot", selectedSlot);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        try {
            loadValidated(nbt);
            // Quarantine is lifted only after a full successful load.
            rejectedData = null;
        } catch (RuntimeException exception) {
            // Keep the invalid data untouched so it is written back as-is instead of being lost.
            rejectedData = nbt.m_6426_();
            // Earlier contents are dropped, so a quarantined handler shows empty slots and no
            // selection.
            stacks = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
            selectedSlot = -1;
            LOGGER.error("Invalid Unholy Scroll focus data preserved without loading; repair the item NBT before editing it", exception);
        }
    }

    private void loadValidated(CompoundTag nbt) {
        // Tags without Version are read as the legacy one-slot layout, version 0; type id 3 is an
        // int tag.
        boolean legacy = !nbt.m_128441_("Version");
        int version = legacy ? 0 : nbt.m_128451_("Version");
        if ((!legacy && (!nbt.m_128425_("Version", 3) || version != FORMAT_VERSION))
                || nbt.m_128441_("Size") && !nbt.m_128425_("Size", 3)) {
            throw new IllegalArgumentException("Unsupported Unholy Scroll focus data version or size type");
        }
        // Size defaults to 1 for legacy data and SLOT_COUNT otherwise, and must equal that value
        // exactly.
        int size = nbt.m_128441_("Size") ? nbt.m_128451_("Size") : legacy ? 1 : SLOT_COUNT;
        if (size != (legacy ? 1 : SLOT_COUNT)) {
            throw new IllegalArgumentException("Unexpected Unholy Scroll focus slot count: " + size);
        }
        if (nbt.m_128441_("Items") && !nbt.m_128425_("Items", 9)) {
            throw new IllegalArgumentException("Invalid Unholy Scroll focus item list");
        }
        NonNullList<ItemStack> loaded = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
        // Marks slots already filled so a duplicate Slot entry is rejected.
        boolean[] seen = new boolean[SLOT_COUNT];
        ListTag items = nbt.m_128437_("Items", 10);
        // The list read as compound entries is compared against the raw Items list, and any size
        // difference is rejected as a wrong entry type.
        if (nbt.m_128441_("Items") && items.size() != ((ListTag) nbt.m_128423_("Items")).size()) {
            throw new IllegalArgumentException("Invalid Unholy Scroll focus item entry type");
        }
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.m_128728_(i);
            if (!entry.m_128425_("Slot", 3)) {
                throw new IllegalArgumentException("Missing Unholy Scroll focus slot index");
            }
            int slot = entry.m_128451_("Slot");
            // Slot is bounded by size, so legacy data may only fill slot 0.
            if (slot < 0 || slot >= size || seen[slot]) {
                throw new IllegalArgumentException("Invalid or duplicate Unholy Scroll focus slot: " + slot);
            }
            seen[slot] = true;
            ItemStack stack = ItemStack.m_41712_(entry);
            // Stored entries follow the same rules as setStackInSlot, and additionally an entry
            // whose stack has m_41619_ true is rejected.
            if (stack.m_41619_() || !isItemValid(slot, stack) || stack.m_41613_() != 1) {
                throw new IllegalArgumentException("Invalid Unholy Scroll focus item in slot " + slot);
            }
            loaded.set(slot, stack);
        }
        // Legacy data selects slot 0 if it is filled, else -1; newer data reads SelectedSlot,
        // whose type is checked just after.
        int selected = legacy ? loaded.get(0).m_41619_() ? -1 : 0 : nbt.m_128451_("SelectedSlot");
        if (!legacy && !nbt.m_128425_("SelectedSlot", 3)) {
            throw new IllegalArgumentException("Missing Unholy Scroll selected focus slot");
        }
        // -1 is allowed only when the list has no entries, and any other value must point at a
        // filled slot, e.g. items in slots 1 and 3 with SelectedSlot 2 are rejected.
        if (selected < -1 || selected >= SLOT_COUNT || selected == -1 && !items.isEmpty()
                || selected >= 0 && loaded.get(selected).m_41619_()) {
            throw new IllegalArgumentException("Invalid Unholy Scroll selected focus slot: " + selected);
        }
        // Fields are assigned only after every check passes, so a failed load changes nothing
        // here.
        stacks = loaded;
        selectedSlot = selected;
        onLoad();
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // Only the item handler capability is offered; every other capability gets an empty
            // optional.
            return lazyOptional.cast();
        }

        return LazyOptional.empty();
    }
}
