/*
 * Serves a scrollable window onto a tesseract instance's loot list: 45 grid slots (5 rows of 9),
 * followed by 27 inventory slots and 9 hotbar slots. On the server the list comes from a
 * MyriadLootStorage session. A SimpleContainer copy of it is written back, and the session's
 * changed callback is run, whenever the container reports a change; on the client an empty list of
 * the same size is used. ViewportContainer maps each grid slot to a storage index shifted by
 * rowOffset rows, and two DataSlots sync the offset and the count of filled slots.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MyriadLootMenu extends AbstractContainerMenu {

    public static final int WIDTH = 229;
    public static final int HEIGHT = 220;
    public static final int GRID_X = 45;
    public static final int GRID_Y = 23;
    public static final int COLUMNS = 9;
    public static final int VISIBLE_ROWS = 5;
    public static final int INV_X = 45;
    public static final int INV_Y = 132;
    public static final int HOTBAR_Y = 190;

    private final InteractionHand hand;
    private final UUID instanceId;
    private final ItemStack myriad;
    private final int capacity;
    private final NonNullList<ItemStack> backing;
    private final SimpleContainer storage;
    private final Runnable markStorageChanged;
    private int rowOffset;
    private int syncedUsed;

    public MyriadLootMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The buffer must carry the hand first and then the capacity, in that order.
        this(id, inventory, buf.m_130066_(InteractionHand.class), buf.m_130242_());
    }

    public MyriadLootMenu(int id, Inventory inventory, InteractionHand hand, int capacity) {
        super((MenuType<?>) ModMenus.MYRIAD_LOOT_MENU.get(), id);
        this.hand = hand;
        this.myriad = inventory.f_35978_.m_21120_(hand);
        this.instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad);
        // Capacity is at least one row, so a request of 0 gives 9 slots.
        this.capacity = Math.max(COLUMNS, capacity);
        MyriadLootStorage.Session session = inventory.f_35978_ instanceof ServerPlayer player
                ? MyriadLootStorage.open(player.m_284548_(), myriad, this.capacity) : null;
        this.backing = session == null
                ? NonNullList.m_122780_(this.capacity, ItemStack.f_41583_) : session.items();
        this.markStorageChanged = session == null ? () -> { } : session.changed();
        // The container holds its own array of the backing stacks. Each change copies every slot
        // back into backing, so the session list only follows changes reported through m_6596_.
        this.storage = new SimpleContainer(backing.toArray(ItemStack[]::new)) {
            @Override public void m_6596_() {
                super.m_6596_();
                for (int i = 0; i < MyriadLootMenu.this.capacity; i++) {
                    MyriadLootMenu.this.backing.set(i, m_8020_(i));
                }
                MyriadLootMenu.this.markStorageChanged.run();
            }
        };
        Container viewport = new ViewportContainer();
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                int index = col + row * COLUMNS;
                m_38897_(new Slot(viewport, index,
                        GRID_X + col * 18, GRID_Y + row * 18) {
                    @Override public boolean m_5857_(ItemStack stack) {
                        // Grid slots past the end refuse stacks: with capacity 50 and rowOffset 1,
                        // slots 41 to 44 map to 50 to 53.
                        return rowOffset * COLUMNS + index < MyriadLootMenu.this.capacity;
                    }
                });
            }
        }
        // Player slots follow the grid: main inventory indices 9 to 35, then the hotbar 0 to 8, so
        // menu indices 45 and above belong to the player.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
        }
        m_38895_(new DataSlot() {
            @Override public int m_6501_() { return rowOffset; }
            @Override public void m_6422_(int value) {
                // Incoming offsets are clamped to 0..maxOffset.
                rowOffset = Math.max(0, Math.min(maxOffset(), value));
            }
        });
        m_38895_(new DataSlot() {
            // The count is computed from the container, and the received value is kept in
            // syncedUsed for usedSlots.
            @Override public int m_6501_() { return countUsed(); }
            @Override public void m_6422_(int value) { syncedUsed = value; }
        });
    }

    public int rowOffset() { return rowOffset; }
    public int maxOffset() {
        // The row count is the capacity divided by 9 rounded up, minus the 5 visible rows:
        // capacity 50 gives 6 rows and a maximum offset of 1.
        return Math.max(0, ((capacity + COLUMNS - 1) / COLUMNS) - VISIBLE_ROWS);
    }
    public int usedSlots() { return syncedUsed; }
    public int capacity() { return capacity; }

    private int countUsed() {
        int used = 0;
        for (int i = 0; i < storage.m_6643_(); i++) {
            if (!storage.m_8020_(i).m_41619_()) used++;
        }
        return used;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id == 10) {
            // Compaction and take-all run only when f_46443_ is false, yet both sides return true.
            if (!player.m_9236_().f_46443_) compactStorage();
            return true;
        }
        if (id == 11) {
            if (!player.m_9236_().f_46443_) takeAll(player);
            return true;
        }
        // 0..3 scroll by one row or one page; 100 and above jump to row (id - 100)
        int target = switch (id) {
            case 0 -> rowOffset - 1;
            case 1 -> rowOffset + 1;
            case 2 -> rowOffset - VISIBLE_ROWS;
            case 3 -> rowOffset + VISIBLE_ROWS;
            // Id 103 jumps to row 3 before clamping; any other unlisted id keeps the offset and
            // returns false.
            default -> id >= 100 ? id - 100 : rowOffset;
        };
        int normalized = Math.max(0, Math.min(maxOffset(), target));
        if (normalized == rowOffset) return false;
        rowOffset = normalized;
        m_182423_();
        return true;
    }

    private void compactStorage() {
        NonNullList<ItemStack> packed =
                NonNullList.m_122780_(capacity, ItemStack.f_41583_);
        for (int source = 0; source < capacity; source++) {
            ItemStack remaining = storage.m_8020_(source).m_41777_();
            if (remaining.m_41619_()) continue;
            for (int target = 0; target < capacity && !remaining.m_41619_(); target++) {
                ItemStack current = packed.get(target);
                // Each source stack first tops up matching stacks already packed, up to m_41741_.
                // Leftovers then fill empty slots in pieces of at most m_41741_, so 40 and 30 of
                // one item with a limit of 64 become 64 and 6.
                if (current.m_41619_() || !ItemStack.m_150942_(current, remaining)) continue;
                int moved = Math.min(remaining.m_41613_(),
                        current.m_41741_() - current.m_41613_());
                if (moved > 0) {
                    current.m_41769_(moved);
                    remaining.m_41774_(moved);
                }
            }
            for (int target = 0; target < capacity && !remaining.m_41619_(); target++) {
                if (packed.get(target).m_41619_()) {
                    packed.set(target, remaining.m_41620_(
                            Math.min(remaining.m_41613_(), remaining.m_41741_())));
                }
            }
        }
        // The packed list replaces every slot, emptying those past the last filled one.
        for (int i = 0; i < capacity; i++) storage.m_6836_(i, packed.get(i));
        m_182423_();
    }

    private void takeAll(Player player) {
        for (int i = 0; i < capacity; i++) {
            ItemStack remaining = storage.m_8020_(i).m_41777_();
            if (remaining.m_41619_()) continue;
            // The copy is offered to the player inventory, and whatever it still holds is written
            // back into the slot.
            player.m_150109_().m_36054_(remaining);
            storage.m_6836_(i, remaining);
        }
        player.m_150109_().m_6596_();
        m_182423_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the same hand holds an awakened MyriadTesseractItem with
        // the instance id seen at opening, so switching to another tesseract makes it invalid.
        ItemStack held = player.m_21120_(hand);
        return held.m_41720_() instanceof MyriadTesseractItem
                && MyriadAwakening.isAwakened(held)
                && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot source = f_38839_.get(index);
        if (!source.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = source.m_7993_();
        ItemStack copy = stack.m_41777_();
        int viewportSlots = VISIBLE_ROWS * COLUMNS;
        // Grid stacks go to the player slots from index 45 on, with the final flag true, and
        // player stacks go to grid slots 0 to 44. If nothing moved, an empty stack is returned.
        if (index < viewportSlots) {
            if (!m_38903_(stack, viewportSlots, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, viewportSlots, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) source.m_5852_(ItemStack.f_41583_); else source.m_6654_();
        return copy;
    }

    /** Maps the visible grid slots onto the storage, shifted by the current row offset. */
    private final class ViewportContainer implements Container {
        /**
         * Row offset 2 and grid slot 4 give storage index 22.
         */
        private int actual(int slot) { return rowOffset * COLUMNS + slot; }
        @Override public int m_6643_() { return VISIBLE_ROWS * COLUMNS; }
        /**
         * Emptiness is checked on the whole storage, not only the visible rows.
         */
        @Override public boolean m_7983_() { return storage.m_7983_(); }
        @Override public ItemStack m_8020_(int slot) {
            int i = actual(slot);
            // Indices past capacity read as empty, and writes to them are dropped.
            return i < capacity ? storage.m_8020_(i) : ItemStack.f_41583_;
        }
        @Override public ItemStack m_7407_(int slot, int amount) {
            int i = actual(slot);
            return i < capacity ? storage.m_7407_(i, amount) : ItemStack.f_41583_;
        }
        @Override public ItemStack m_8016_(int slot) {
            int i = actual(slot);
            return i < capacity ? storage.m_8016_(i) : ItemStack.f_41583_;
        }
        @Override public void m_6836_(int slot, ItemStack stack) {
            int i = actual(slot);
            if (i < capacity) storage.m_6836_(i, stack);
        }
        @Override public void m_6596_() { storage.m_6596_(); }
        @Override public boolean m_6542_(Player player) { return MyriadLootMenu.this.m_6875_(player); }
        @Override public void m_6211_() { storage.m_6211_(); }
    }
}
