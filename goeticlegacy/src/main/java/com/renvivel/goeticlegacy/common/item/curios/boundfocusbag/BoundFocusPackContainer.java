package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Container for the bound focus bag GUI. Blocks moving, swapping or taking
 * the stack that hosts the bag while the menu is open, and keeps the host
 * stack in sync when the bag's contents change.
 */
public class BoundFocusPackContainer extends AbstractContainerMenu {

    /**
     * Bag slots occupy menu indices 0..19 and player slots follow from 20. Quick-move uses this
     * constant as the boundary.
     */
    private static final int BAG_SLOT_COUNT = 20; // 4 rows × 5 cols

    private final Player owner;
    private final FocusBagItemHandler handler;
    /** The bag being edited. Its contents are tracked for sync — see
     *  diffAndUpdateSnapshot. */
    private final ItemStack stack;
    /** The stack hosting the bag, or EMPTY when the bag GUI is opened
     *  directly. Marked dirty and synced to the client on changes. */
    private final ItemStack hostWand;
    /** Player.inventory slot for the stack whose move/swap/remove is blocked
     *  while the bag is logically present, or -1 when no slot is blocked. */
    private final int lockedPlayerSlot;

    /** Per-slot snapshot of the bag's contents as last synced, so the host
     *  is only re-synced when a slot or the selection actually differs. */
    private final List<ItemStack> lastSyncedSnapshot;
    private int lastSyncedSelectedSlot;

    /** Dirty flag: set when a bag slot was mutated and not yet flushed. */
    private boolean bagMutated;

    /** True while a slot click is being processed. Keeps the host sync down
     *  to one per raw click, and stops broadcastChanges from flushing in the
     *  middle of a click. */
    private boolean inClicked;

    public ItemStack getBagStack() {
        return stack;
    }

    public ItemStack getHostWand() {
        return hostWand;
    }

    /**
     * Client-side factory. Reads the locked player-inventory slot from the
     * buffer if present, otherwise uses -1.
     */
    public static BoundFocusPackContainer createClientSide(int id, Inventory inv, FriendlyByteBuf buf) {
        // The locked slot is read only when the buffer still has bytes, so a buffer without it
        // falls back to -1.
        int lockedSlot = buf != null && buf.readableBytes() > 0 ? buf.m_130242_() : -1;
        // The client menu has an empty bag and no host. markBagMutated and flushHostSync therefore
        // never act on the client.
        return new BoundFocusPackContainer(id, inv,
                new BoundFocusBagItemHandler(ItemStack.f_41583_, BAG_SLOT_COUNT),
                ItemStack.f_41583_,
                ItemStack.f_41583_,
                lockedSlot);
    }

    /** Server-side constructor for a bag opened directly (no host stack). */
    public BoundFocusPackContainer(int id, Inventory playerInv, FocusBagItemHandler handler, ItemStack stack) {
        // Direct open: there is no host, and the locked slot is found from where the bag sits in
        // the player's inventory.
        this(id, playerInv, handler, stack, ItemStack.f_41583_,
                BoundFocusBagAccess.resolveLockedPlayerSlot(playerInv.f_35978_, stack));
    }

    /** Constructor taking the host stack and the player-inventory slot to lock. */
    public BoundFocusPackContainer(int id, Inventory playerInv, FocusBagItemHandler handler, ItemStack stack,
            ItemStack hostWand, int lockedPlayerSlot) {
        super(ModMenus.BOUND_FOCUS_PACK_MENU.get(), id);
        this.owner = playerInv.f_35978_;
        this.handler = handler;
        this.stack = stack;
        // Null becomes EMPTY, so later host checks need no null test.
        this.hostWand = hostWand == null ? ItemStack.f_41583_ : hostWand;
        this.lockedPlayerSlot = lockedPlayerSlot;
        // Seed the snapshot from the bag's current state so that the first
        // broadcastChanges after open doesn't treat it as "everything changed".
        this.lastSyncedSnapshot = captureSnapshot(handler, stack);
        // An empty (client) bag starts with no selection.
        this.lastSyncedSelectedSlot = stack.m_41619_()
                ? -1
                : BoundFocusBagItem.getSelectedSlot(stack);

        // Bag slots — 4 rows × 5 cols
        for (int i = 0; i < 5; i++)  this.m_38897_(new BagFocusSlot(handler, i,         44 + i * 18, 37));
        // Rows sit 18 px apart at y 37, 55, 73 and 91. Handler indices run 0..19 in reading order.
        for (int i = 0; i < 5; i++)  this.m_38897_(new BagFocusSlot(handler, 5 + i,     44 + i * 18, 55));
        for (int i = 0; i < 5; i++)  this.m_38897_(new BagFocusSlot(handler, 10 + i,    44 + i * 18, 73));
        for (int i = 0; i < 5; i++)  this.m_38897_(new BagFocusSlot(handler, 15 + i,    44 + i * 18, 91));

        // Player inventory (3 rows)
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                // Inventory indices 9..35 become menu slots 20..46, and the hotbar (0..8) becomes
                // menu slots 47..55.
                this.m_38897_(new LockedAwarePlayerSlot(playerInv, j + i * 9 + 9, 8 + j * 18, 145 + i * 18));
            }
        }
        // Hotbar
        for (int k = 0; k < 9; k++) {
            this.m_38897_(new LockedAwarePlayerSlot(playerInv, k, 8 + k * 18, 203));
        }
    }

    /** Capture a snapshot of the bag's current slot contents (empty list if there is no bag). */
    private static List<ItemStack> captureSnapshot(FocusBagItemHandler handler, ItemStack bagStack) {
        // Returns an empty list for a client-side menu, so the snapshot size then differs from the
        // handler's slot count.
        if (bagStack.m_41619_()) return List.of();
        int slots = handler.getSlots();
        List<ItemStack> snapshot = new ArrayList<>(slots);
        for (int i = 0; i < slots; i++) {
            snapshot.add(handler.getStackInSlot(i).m_41777_()); // copy
        }
        return snapshot;
    }

    /**
     * Cheap diff check — returns true if any of the bag's current slots
     * differ from {@link #lastSyncedSnapshot} (or the selected-slot marker
     * differs from {@link #lastSyncedSelectedSlot}), and updates both
     * snapshots so callers can return early on steady-state.
     */
    private boolean diffAndUpdateSnapshot() {
        int slots = handler.getSlots();
        boolean changed = false;
        // When the sizes differ, the result is "changed" and no entry is refreshed.
        if (lastSyncedSnapshot.size() == slots) {
            for (int i = 0; i < slots; i++) {
                ItemStack current = handler.getStackInSlot(i);
                if (!ItemStack.m_41728_(current, lastSyncedSnapshot.get(i))) {
                    // Stores a copy, so later edits to the live slot stack cannot alter the
                    // snapshot.
                    lastSyncedSnapshot.set(i, current.m_41777_());
                    changed = true;
                }
            }
        } else {
            // Slot count differs from the snapshot — treat as changed.
            changed = true;
        }
        // The selection is compared on its own, so a selection-only change still counts as a
        // change.
        int currentSelected = BoundFocusBagItem.getSelectedSlot(stack);
        if (currentSelected != lastSyncedSelectedSlot) {
            lastSyncedSelectedSlot = currentSelected;
            changed = true;
        }
        return changed;
    }

    private ItemStack getLockedStack() {
        // The host stack takes precedence. A directly opened bag locks itself.
        return !hostWand.m_41619_() ? hostWand : stack;
    }

    private boolean isLockedPlayerSlot(Slot slot, Player player) {
        // Only this player's inventory slots can be locked. Bag slots never are.
        if (slot.f_40218_ != player.m_150109_()) return false;
        if (lockedPlayerSlot >= 0 && slot.m_150661_() == lockedPlayerSlot) return true;

        // Fallback for any vanilla path that knows the exact stack instance
        // but not the original slot index.
        ItemStack locked = getLockedStack();
        // Compares by instance with ==, not by contents.
        return !locked.m_41619_() && slot.m_7993_() == locked;
    }

    private boolean isLockedClick(int slotId, int button, ClickType clickType, Player player) {
        boolean clickedPlayerInv = false;
        int containerSlot = -1;
        // Clicks with an out-of-range slotId, such as outside the window, skip the slot checks but
        // still go through the operation check with containerSlot -1.
        if (slotId >= 0 && slotId < this.f_38839_.size()) {
            Slot slot = this.f_38839_.get(slotId);
            if (isLockedPlayerSlot(slot, player)) return true;
            clickedPlayerInv = slot.f_40218_ == player.m_150109_();
            containerSlot = slot.m_150661_();
        }

        if (BoundFocusBagAccess.isLockedSlotOperation(lockedPlayerSlot, containerSlot,
                clickedPlayerInv, button, clickType)) {
            return true;
        }

        // For SWAP, the button is an inventory index. The swap is blocked when that inventory slot
        // holds the locked instance.
        if (clickType == ClickType.SWAP) {
            ItemStack locked = getLockedStack();
            return !locked.m_41619_()
                    && button >= 0
                    && button < player.m_150109_().m_6643_()
                    && player.m_150109_().m_8020_(button) == locked;
        }
        return false;
    }

    /** Set the dirty flag if there is a bag stack. No-op when the bag stack
     *  is empty (client-side menu). */
    private void markBagMutated() {
        // No-op on the client, where the bag stack is empty.
        if (!stack.m_41619_()) {
            this.bagMutated = true;
        }
    }

    /**
     * Single sync point for the host stack — called once per raw click
     * (any top-level {@link #m_150399_} call), from {@link #m_38946_} for
     * changes outside a click, after quick-move outside a click, and in
     * {@link #m_6877_} on close. Reconciles the selected slot, and if the
     * selection or contents changed, marks the host dirty and syncs it to
     * the client.
     */
    private void flushHostSync(@Nullable Player player) {
        if (!this.bagMutated || this.stack.m_41619_()) return;
        // The flag is cleared before reconciling, so one batch of mutations flushes at most once.
        this.bagMutated = false;

        boolean selectionChanged = BoundFocusBagAccess.reconcileSelectedSlot(this.stack, this.handler);
        boolean contentChanged = diffAndUpdateSnapshot();
        // The host is touched only when the selection or the contents actually differ.
        if (!selectionChanged && !contentChanged) return;

        // A directly opened bag has no host to mark or send.
        if (!this.hostWand.m_41619_()) {
            BoundFocusBagAccess.markHostWandDirty(this.hostWand);
            BoundFocusBagAccess.syncHostWandToClient(player, this.hostWand);
        }
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (isLockedClick(slotId, button, clickType, player)) {
            // A blocked drag step returns without the extra call. Every other blocked click makes
            // it first.
            if (clickType != ClickType.QUICK_CRAFT) {
                this.m_38951_();
            }
            return;
        }
        // Defer the host sync until super() returns, so a multi-slot click
        // only syncs once.
        boolean outer = !this.inClicked;
        this.inClicked = true;
        try {
            super.m_150399_(slotId, button, clickType, player);
        } finally {
            if (outer) {
                this.inClicked = false;
                flushHostSync(player);
            }
        }
    }

    @Override
    public void m_38946_() {
        // Flush any deferred bag mutation that occurred outside an active
        // m_150399_ call.
        if (!this.inClicked) flushHostSync(this.owner);
        super.m_38946_();
    }

    @Override
    public boolean m_5622_(Slot slot) {
        // This locks by index for any Inventory container, not only the owner's inventory.
        if (lockedPlayerSlot >= 0
                && slot.f_40218_ instanceof Inventory
                && slot.m_150661_() == lockedPlayerSlot) {
            return false;
        }
        return super.m_5622_(slot);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An out-of-range index moves nothing.
        if (index < 0 || index >= this.f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_() || isLockedPlayerSlot(slot, player)) {
            return ItemStack.f_41583_;
        }

        ItemStack slotStack = slot.m_7993_();
        ItemStack result = slotStack.m_41777_();
        // Bag stacks go to player slots 20..end, filled from the end. Player stacks go into bag
        // slots 0..19.
        if (index < BAG_SLOT_COUNT) {
            if (!this.m_38903_(slotStack, BAG_SLOT_COUNT, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            if (!this.m_38903_(slotStack, 0, BAG_SLOT_COUNT, false)) return ItemStack.f_41583_;
        }

        // A fully moved source slot is cleared. A partly moved one is only notified.
        if (slotStack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        markBagMutated();
        // Inside a click, the enclosing click does the flush.
        if (!this.inClicked) flushHostSync(player);
        return result;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Pending changes are flushed first. The host is then sent once more even if nothing
        // changed.
        flushHostSync(player);

        // Final sync of the host stack on close.
        if (!this.hostWand.m_41619_()) {
            BoundFocusBagAccess.syncHostWandToClient(player, this.hostWand);
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        if (!this.hostWand.m_41619_()) {
            // A bag held in a host is checked against both stacks. A bag opened directly is
            // checked alone.
            return BoundFocusBagAccess.isNestedBagValid(player, this.hostWand, this.stack, lockedPlayerSlot);
        }
        return BoundFocusBagAccess.isDirectBagValid(player, this.stack, lockedPlayerSlot);
    }

    private final class BagFocusSlot extends SlotItemHandler {
        private BagFocusSlot(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
            super(itemHandler, index, xPosition, yPosition);
        }

        @Override
        public void m_5852_(ItemStack stack) {
            super.m_5852_(stack);
            // Every set marks the bag, including setting EMPTY.
            markBagMutated();
        }

        @Override
        public ItemStack m_6201_(int amount) {
            ItemStack removed = super.m_6201_(amount);
            // Only a removal that took something marks the bag.
            if (!removed.m_41619_()) markBagMutated();
            return removed;
        }

        @Override
        public void m_142406_(Player player, ItemStack stack) {
            super.m_142406_(player, stack);
            markBagMutated();
        }

        @Override
        public void m_6654_() {
            super.m_6654_();
            markBagMutated();
        }
    }

    private final class LockedAwarePlayerSlot extends Slot {
        private LockedAwarePlayerSlot(Inventory inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public boolean m_8010_(Player player) {
            // The locked stack cannot be picked up from this slot.
            return !isLockedPlayerSlot(this, player) && super.m_8010_(player);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // The locked index refuses placement by index alone, whatever stack it currently
            // holds.
            if (lockedPlayerSlot >= 0 && this.m_150661_() == lockedPlayerSlot) return false;
            return super.m_5857_(stack);
        }
    }

}
