/*
 * Container menu that shows a Myriad's loot storage as 45 visible slots over a longer list. On the
 * server the slots read and write a MyriadLootStorage session; on the client they read a blank
 * list of the same size that slot syncs fill. ViewportContainer maps each visible slot through the
 * row offset onto the backing container. Two data slots carry the offset and the used-slot count
 * to the client. Menu buttons scroll, compact or take everything, and compact and take-all change
 * storage only on the server.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.List;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Loot inventory opened from the Myriad. The slots show the item's persistent
 * loot storage through a five-row viewport that scrolls over the full capacity.
 */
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

    /**
     * Together with instanceId, lets stillValid reject the menu once that hand holds a different
     * item or a different Myriad.
     */
    private final InteractionHand hand;
    private final UUID instanceId;
    private final ItemStack myriad;
    private final int capacity;
    private final Container storage;
    /**
     * Does nothing on the client; on the server it is the session's change callback.
     */
    private final Runnable markStorageChanged;
    /**
     * Slot indices that compactStorage never fills; on the client every index tests false.
     */
    private final IntPredicate reserved;
    /**
     * First visible row, kept within 0 to maxOffset.
     */
    private int rowOffset;
    /**
     * Client-side copy of the used count received through the second data slot.
     */
    private int syncedUsed;

    /** Client constructor: hand and capacity are read from the open packet, content arrives through slot syncs. */
    public MyriadLootMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the hand before the capacity, so the opener must write them in that order.
        this(id, inv, buf.readEnum(InteractionHand.class), buf.readVarInt());
    }

    /**
     * The requested capacity is raised to at least 9. On the server the real capacity is the size
     * of the list the opened session returns.
     */
    public MyriadLootMenu(int id, Inventory inv, InteractionHand hand, int requestedCapacity) {
        super((MenuType<?>) ModMenus.MYRIAD_LOOT_MENU.get(), id);
        this.hand = hand;
        this.myriad = inv.player.getItemInHand(hand);
        this.instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad);
        MyriadLootStorage.Session session = inv.player instanceof ServerPlayer sp
                ? MyriadLootStorage.open(sp.serverLevel(), myriad, Math.max(9, requestedCapacity)) : null;
        this.capacity = session == null ? Math.max(9, requestedCapacity) : session.items().size();
        NonNullList<ItemStack> clientItems = session == null ? NonNullList.withSize(capacity, ItemStack.EMPTY) : null;
        // The container calls this on every access, so on the server each read goes through
        // session.items().
        Supplier<NonNullList<ItemStack>> items = session == null ? () -> clientItems : session::items;
        this.markStorageChanged = session == null ? () -> {} : session.changed();
        this.reserved = session == null ? ignored -> false : session.data()::reserved;
        this.storage = new Container() {
            @Override public int getContainerSize() { return capacity; }
            @Override public boolean isEmpty() { return items.get().stream().allMatch(ItemStack::isEmpty); }
            @Override public ItemStack getItem(int slot) { return items.get().get(slot); }
            @Override public ItemStack removeItem(int slot, int amount) {
                ItemStack result = ContainerHelper.removeItem((List<ItemStack>) items.get(), slot, amount);
                // Only a non-empty removal marks the storage changed.
                if (!result.isEmpty()) setChanged(); return result;
            }
            @Override public ItemStack removeItemNoUpdate(int slot) {
                return ContainerHelper.takeItem((List<ItemStack>) items.get(), slot);
            }
            @Override public void setItem(int slot, ItemStack stack) { items.get().set(slot, stack); setChanged(); }
            @Override public void setChanged() { markStorageChanged.run(); }
            @Override public boolean stillValid(Player player) { return MyriadLootMenu.this.stillValid(player); }
            @Override public void clearContent() {
                for (int i = 0; i < getContainerSize(); i++) items.get().set(i, ItemStack.EMPTY);
                setChanged();
            }
        };
        Container window = new ViewportContainer();
        // The 45 loot slots take menu indices 0 to 44. mayPlace false stops players from putting
        // items into them by hand.
        for (int r = 0; r < VISIBLE_ROWS; r++) for (int c = 0; c < COLUMNS; c++) addSlot(new Slot(window, c + r * COLUMNS, GRID_X + c * 18, GRID_Y + r * 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        // Main inventory indices 9 to 35 become menu slots 45 to 71, and hotbar indices 0 to 8
        // follow as 72 to 80.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, INV_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, INV_X + c * 18, HOTBAR_Y));
        // Synced scroll offset and used-slot count.
        addDataSlot(new DataSlot() { @Override public int get() { return rowOffset; } @Override public void set(int value) { rowOffset = Math.max(0, Math.min(maxOffset(), value)); } });
        // The server recounts on each sync; the client only stores the value it receives.
        addDataSlot(new DataSlot() { @Override public int get() { return countUsed(); } @Override public void set(int value) { syncedUsed = value; } });
    }

    public int rowOffset() { return rowOffset; }
    /**
     * Total rows, rounded up, minus the five visible rows. Example: capacity 100 gives 12 rows, so
     * maxOffset is 7. Any capacity of 45 or less gives 0.
     */
    public int maxOffset() { return Math.max(0, (capacity + COLUMNS - 1) / COLUMNS - VISIBLE_ROWS); }
    public int usedSlots() { return syncedUsed; }
    public int capacity() { return capacity; }

    private int countUsed() {
        int count = 0;
        for (int i = 0; i < storage.getContainerSize(); i++) if (!storage.getItem(i).isEmpty()) count++;
        return count;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!stillValid(player)) return false;
        // Both sides return true, but only the server changes storage.
        if (id == 10) { if (!player.level().isClientSide) compactStorage(); return true; }
        if (id == 11) { if (!player.level().isClientSide) takeAll(player); return true; }
        int target = switch (id) {
            case 0 -> rowOffset - 1;
            case 1 -> rowOffset + 1;
            case 2 -> rowOffset - VISIBLE_ROWS;
            case 3 -> rowOffset + VISIBLE_ROWS;
            default -> id >= 100 ? id - 100 : rowOffset;
        };
        int clamped = Math.max(0, Math.min(maxOffset(), target));
        if (clamped == rowOffset) return false;
        rowOffset = clamped;
        broadcastChanges();
        return true;
    }

    /** Merges matching stacks and packs the items into the unreserved slots. */
    private void compactStorage() {
        NonNullList<ItemStack> packed = NonNullList.withSize(capacity, ItemStack.EMPTY);
        for (int s = 0; s < capacity; s++) {
            ItemStack source = storage.getItem(s).copy();
            if (source.isEmpty()) continue;
            for (int target = 0; target < capacity && !source.isEmpty(); target++) {
                if (reserved.test(target)) continue;
                ItemStack existing = packed.get(target);
                if (!existing.isEmpty() && ItemStack.isSameItemSameTags(existing, source)) {
                    int move = Math.min(source.getCount(), existing.getMaxStackSize() - existing.getCount());
                    if (move > 0) { existing.grow(move); source.shrink(move); }
                }
            }
            for (int target = 0; target < capacity && !source.isEmpty(); target++) {
                if (!reserved.test(target) && packed.get(target).isEmpty())
                    packed.set(target, source.split(Math.min(source.getCount(), source.getMaxStackSize())));
            }
            // Items that find no unreserved slot leave storage as it was.
            if (!source.isEmpty()) return;
        }
        // Written back only after every stack has found a place.
        for (int i = 0; i < capacity; i++) storage.setItem(i, packed.get(i));
        broadcastChanges();
    }

    /** Moves as much of the storage as fits into the player's inventory. */
    private void takeAll(Player player) {
        // Inventory.add shrinks the copy by what it accepted, so writing the copy back leaves only
        // the remainder in the slot.
        for (int i = 0; i < capacity; i++) {
            ItemStack stack = storage.getItem(i).copy();
            if (stack.isEmpty()) continue;
            player.getInventory().add(stack);
            storage.setItem(i, stack);
        }
        player.getInventory().setChanged();
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the same hand holds an awakened Myriad carrying the instance id captured at
        // open.
        ItemStack held = player.getItemInHand(hand);
        return held.getItem() instanceof MyriadTesseractItem && MyriadAwakening.isAwakened(held)
                && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indices 45 and up are the player's own slots and never shift-click.
        if (!stillValid(player) || index < 0 || index >= 45) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // Only the visible loot slots shift-click, into the player inventory.
        if (index < 45 && !moveItemStackTo(stack, 45, slots.size(), true)) return ItemStack.EMPTY;
        // An emptied slot is cleared; otherwise the remainder stays and the change is marked.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    private final class ViewportContainer implements Container {
        /**
         * Maps a visible slot to its storage index. Example: offset 7 and visible slot 44 give
         * 107, which is past capacity 100, so it reads as empty and ignores writes.
         */
        private int actual(int slot) { return rowOffset * COLUMNS + slot; }
        @Override public int getContainerSize() { return VISIBLE_ROWS * COLUMNS; }
        @Override public boolean isEmpty() { return storage.isEmpty(); }
        @Override public ItemStack getItem(int slot) {
            int a = actual(slot); return a < capacity ? storage.getItem(a) : ItemStack.EMPTY;
        }
        @Override public ItemStack removeItem(int slot, int amount) {
            int a = actual(slot); return a < capacity ? storage.removeItem(a, amount) : ItemStack.EMPTY;
        }
        @Override public ItemStack removeItemNoUpdate(int slot) {
            int a = actual(slot); return a < capacity ? storage.removeItemNoUpdate(a) : ItemStack.EMPTY;
        }
        @Override public void setItem(int slot, ItemStack stack) {
            int a = actual(slot); if (a < capacity) storage.setItem(a, stack);
        }
        @Override public void setChanged() { storage.setChanged(); }
        @Override public boolean stillValid(Player player) { return MyriadLootMenu.this.stillValid(player); }
        @Override public void clearContent() { storage.clearContent(); }
    }
}
