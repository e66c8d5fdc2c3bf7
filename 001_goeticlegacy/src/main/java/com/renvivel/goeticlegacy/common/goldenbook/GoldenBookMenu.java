/*
 * Menu that mirrors a golden book's shelves into a twelve-slot container, followed by the player's
 * main inventory, hotbar and an inert offhand slot. On the server the container is filled from the
 * book's NBT, and a listener writes each container change back through GoldenBookCollection.set.
 * The client builds the same slot layout from the session, open time and bound slot read from the
 * network buffer. The slot holding the book itself is locked against clicks, swaps and
 * shift-moves. Shelf slots stay locked until the opening animation's tick total has passed.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import com.renvivel.goeticlegacy.common.item.GoldenBookItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GoldenBookMenu extends AbstractContainerMenu {
    // Menu slots sit at off-screen logical coordinates
    public static final int SHELVES = 12, LOGICAL_X = 10_000, LOGICAL_Y = 10_000;
    /**
     * collection is filled from NBT only when serverSide is true.
     */
    private final Inventory inventory; private final SimpleContainer collection = new SimpleContainer(SHELVES);
    private final UUID session; private final long openedAt; private final int boundInventorySlot;
    /**
     * closing guards removal so the final persist runs once.
     */
    private final boolean serverSide; private boolean closing;
    /**
     * Client constructor; these reads must stay in the same order as the writes in
     * GoldenBookSession.toggle: the UUID, then the long, then the int.
     */
    public GoldenBookMenu(int id, Inventory inventory, FriendlyByteBuf data) {
        this(id, inventory, data.m_130259_(), data.readLong(), data.readInt(), false);
    }
    public GoldenBookMenu(int id, Inventory inventory, UUID session, long openedAt, int inventorySlot) {
        this(id, inventory, session, openedAt, inventorySlot, true);
    }
    private GoldenBookMenu(
            int id, Inventory inventory, UUID session, long openedAt, int inventorySlot, boolean serverSide) {
        super(ModMenus.GOLDEN_BOOK.get(), id); this.inventory = inventory; this.session = session;
        this.openedAt = openedAt; boundInventorySlot = inventorySlot; this.serverSide = serverSide;
        // Filling happens before the listener is attached at the end of the constructor, so
        // loading the shelves does not trigger a write back.
        if (serverSide) for (int i = 0; i < SHELVES; i++) {
            collection.m_6836_(i, GoldenBookCollection.get(GoldenBookCollection.data(book()), i));
        }
        // Shelf slots hold one item and accept only eligible stacks. They allow neither placing
        // nor taking until ready.
        for (int i = 0; i < SHELVES; i++) m_38897_(new Slot(collection, i, logicalX(i), LOGICAL_Y) {
            public int m_6641_() { return 1; }
            public boolean m_5857_(ItemStack stack) { return eligible(stack) && ready(); }
            public boolean m_8010_(Player player) { return ready(); }
        });
        // Main inventory 9 to 35 comes first, then hotbar 0 to 8, giving menu indices 12 to 38 and
        // 39 to 47; inventoryMenuIndex encodes the same order.
        for (int i = 9; i < 36; i++) addInventorySlot(i);
        for (int i = 0; i < 9; i++) addInventorySlot(i);
        // Offhand slot, present but inactive
        m_38897_(new Slot(inventory, 40, logicalX(48), LOGICAL_Y) {
            public boolean m_5857_(ItemStack stack) { return false; }
            public boolean m_8010_(Player player) { return false; }
            public boolean m_6659_() { return false; }
        });
        if (serverSide) collection.m_19164_(ignored -> persist());
    }
    /**
     * Slots are spaced 18 apart, so index 0 sits at 10000 and index 47 at 10846.
     */
    public static int logicalX(int menuIndex) { return LOGICAL_X + menuIndex * 18; }
    /**
     * Maps a player inventory index to its menu index under the layout above, e.g. 9 becomes 12,
     * 35 becomes 38, 0 becomes 39 and 8 becomes 47.
     */
    public static int inventoryMenuIndex(int inventoryIndex) {
        return inventoryIndex >= 9 ? SHELVES + inventoryIndex - 9 : SHELVES + 27 + inventoryIndex;
    }
    private void addInventorySlot(int inventoryIndex) {
        // The x position uses the current slot count, so each slot's position matches its menu
        // index.
        m_38897_(new Slot(inventory, inventoryIndex, logicalX(f_38839_.size()), LOGICAL_Y) {
            // Placing and taking are both refused on the slot that holds the book being viewed.
            public boolean m_5857_(ItemStack stack) { return f_40219_ != boundInventorySlot; }
            public boolean m_8010_(Player player) { return f_40219_ != boundInventorySlot; }
        });
    }
    public UUID session() { return session; }
    public boolean isClosing() { return closing; }
    public long openedAt() { return openedAt; }
    public int boundInventorySlot() { return boundInventorySlot; }
    /**
     * Reads the live stack in the bound slot on each call, so it reflects whatever is there now,
     * not the stack seen at opening.
     */
    public ItemStack book() { return inventory.m_8020_(boundInventorySlot); }
    /**
     * Returns the container's own stacks, not copies, so changing them changes the shelves
     * directly; GoldenBookPassives edits them and then calls persistPassiveChanges.
     */
    List<ItemStack> passiveContents() {
        List<ItemStack> result = new ArrayList<>(SHELVES);
        for (int i = 0; i < SHELVES; i++) result.add(collection.m_8020_(i));
        return result;
    }
    /**
     * Marks the container changed, which fires the listener and so persists on the server.
     */
    void persistPassiveChanges() { collection.m_6596_(); }
    /**
     * Ready once 28 ticks (8 raise, 10 open, 10 reveal) have passed since openedAt, measured on
     * the viewer's own level clock.
     */
    private boolean ready() { return inventory.f_35978_.m_9236_().m_46467_() - openedAt >= GoldenBookSession.RAISE_TICKS + GoldenBookSession.OPEN_TICKS + GoldenBookSession.REVEAL_TICKS; }
    private static boolean eligible(ItemStack stack) {
        return !stack.m_41619_() && !(stack.m_41720_() instanceof GoldenBookItem) && stack.m_204117_(GoldenBookCollection.collectableTag());
    }
    /**
     * Skips books whose data is no longer valid. Each shelf that differs from its saved entry goes
     * through set, so the revision rises once per changed shelf. The item tag and inventory are
     * touched only when something changed.
     */
    private void persist() {
        if (!serverSide) return;
        ItemStack carrier = book();
        if (!GoldenBookCollection.supported(GoldenBookCollection.data(carrier))) return;
        CompoundTag data = GoldenBookCollection.data(carrier); boolean changed = false;
        for (int i = 0; i < SHELVES; i++) {
            if (!ItemStack.m_41728_(GoldenBookCollection.get(data, i), collection.m_8020_(i))) {
                data = GoldenBookCollection.set(data, i, collection.m_8020_(i)); changed = true;
            }
        }
        if (changed) { carrier.m_41784_().m_128365_(GoldenBookCollection.KEY, data); inventory.m_6596_(); }
    }
    /**
     * Clients always keep the menu. The server keeps it only for the inventory's own non-spectator
     * player, and only while the bound slot still holds a golden book with valid data, so moving
     * the book away ends the menu.
     */
    public boolean m_6875_(Player player) {
        if (player.m_9236_().f_46443_) return true;
        if (player == inventory.f_35978_ && !player.m_5833_()) {
            ItemStack carrier = book();
            return carrier.m_41720_() instanceof GoldenBookItem
                    && GoldenBookCollection.supported(GoldenBookCollection.data(carrier));
        }
        return false;
    }
    /**
     * Ignores clicks from an invalid session and clicks on index 48 or above. Also ignored are
     * clicks on the bound slot, number-key swaps aimed at it, and shelf clicks before ready.
     * Negative indices pass through to the default handling.
     */
    public void m_150399_(int index, int button, ClickType clickType, Player player) {
        if (!m_6875_(player) || index >= 48) return;
        if (index >= 0 && ((Slot) f_38839_.get(index)).f_40218_ == inventory
                && ((Slot) f_38839_.get(index)).m_150661_() == boundInventorySlot) return;
        if (clickType == ClickType.SWAP && button == boundInventorySlot) return;
        if (index >= 0 && index < SHELVES && !ready()) return;
        super.m_150399_(index, button, clickType, player);
    }
    /**
     * Shift-moving from a shelf sends the book into menu indices 12 to 47. The other direction
     * needs an eligible book and a ready menu. A failed move returns the empty stack; otherwise
     * the slot is updated and a copy of the stack from before the move is returned.
     */
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= 48 || !m_6875_(player)) return ItemStack.f_41583_;
        Slot slot = (Slot) f_38839_.get(index); if (!slot.m_8010_(player) || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), original = stack.m_41777_();
        if (index < SHELVES) { if (!m_38903_(stack, SHELVES, 48, false)) return ItemStack.f_41583_; }
        else if (!eligible(stack) || !ready() || !m_38903_(stack, 0, SHELVES, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        slot.m_142406_(player, stack); return original;
    }
    /**
     * A second removal call returns at once, so the final persist runs only once.
     */
    public void m_6877_(Player player) {
        if (closing) return; closing = true; persist(); super.m_6877_(player);
    }
}
