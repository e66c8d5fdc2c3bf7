/*
 * Container menu for an open Golden Book. It shows 12 one-item shelves backed by a
 * SimpleContainer, followed by the 36 player inventory slots and a locked offhand slot. The
 * server-side constructor loads the shelves from the book's NBT and registers a listener, so any
 * shelf change is written back through persist. The client constructor only reads the session, the
 * open time and the book's inventory slot from the buffer. Clicks and shift-moves are blocked for
 * the book's own slot, for slots past 47, and for shelves during the first 28 ticks after opening.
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
    /**
     * Shelf count shared with GoldenBookCollection; it fixes menu indices 0–11 as shelves and
     * 12–47 as player inventory.
     */
    public static final int SHELVES = 12;
    public static final int LOGICAL_X = 10_000;
    public static final int LOGICAL_Y = 10_000;

    private final Inventory inventory;
    private final SimpleContainer collection = new SimpleContainer(SHELVES);
    private final UUID session;
    private final long openedAt;
    private final int boundInventorySlot;
    private final boolean serverSide;
    private boolean closing;

    /**
     * The fields must be read in the order the server wrote them: UUID, then long, then int.
     */
    public GoldenBookMenu(final int id, final Inventory inventory, final FriendlyByteBuf data) {
        this(id, inventory, data.m_130259_(), data.readLong(), data.readInt(), false);
    }

    public GoldenBookMenu(final int id, final Inventory inventory, final UUID session,
                           final long openedAt, final int boundInventorySlot) {
        this(id, inventory, session, openedAt, boundInventorySlot, true);
    }

    private GoldenBookMenu(final int id, final Inventory inventory, final UUID session,
                           final long openedAt, final int boundInventorySlot, final boolean serverSide) {
        super(ModMenus.GOLDEN_BOOK.get(), id);
        this.inventory = inventory;
        this.session = session;
        this.openedAt = openedAt;
        this.boundInventorySlot = boundInventorySlot;
        this.serverSide = serverSide;

        // Only the server reads the book's NBT; client shelves stay empty until container sync
        // fills them.
        if (serverSide) {
            for (int i = 0; i < SHELVES; i++) {
                this.collection.m_6836_(i, GoldenBookCollection.get(
                        GoldenBookCollection.data(book()), i));
            }
        }

        for (int i = 0; i < SHELVES; i++) {
            final int shelf = i;
            m_38897_(new Slot(this.collection, shelf, logicalX(shelf), LOGICAL_Y) {
                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_5857_(final ItemStack stack) {
                    // A shelf accepts only collectable, non-Golden-Book items, and only once the
                    // opening delay has passed.
                    return eligible(stack) && ready();
                }

                @Override
                public boolean m_8010_(final Player player) {
                    return ready();
                }
            });
        }

        // Adding the main inventory (indices 9–35) before the hotbar (0–8) places them at menu
        // indices 12–38 and 39–47, which inventoryMenuIndex mirrors.
        for (int i = 9; i < 36; i++) addInventorySlot(i);
        for (int i = 0; i < 9; i++) addInventorySlot(i);
        // Offhand slot: visible in the menu but locked
        m_38897_(new Slot(inventory, 40, logicalX(48), LOGICAL_Y) {
            @Override
            public boolean m_5857_(final ItemStack stack) { return false; }
            @Override
            public boolean m_8010_(final Player player) { return false; }
            @Override
            public boolean m_6659_() { return false; }
        });

        if (serverSide) {
            // The listener is registered only after the shelves are filled, so the initial load
            // does not trigger persist.
            this.collection.m_19164_(ignored -> persist());
        }
    }

    public static int logicalX(final int menuIndex) {
        // Each menu index gets its own x coordinate, 18 apart: index 0 is at 10000 and index 12 is
        // at 10216.
        return LOGICAL_X + menuIndex * 18;
    }

    public static int inventoryMenuIndex(final int inventoryIndex) {
        // Inverts the slot layout: inventory 9 maps to menu 12, 35 to 38, 0 to 39 and 8 to 47.
        return inventoryIndex >= 9 ? SHELVES + inventoryIndex - 9 : 39 + inventoryIndex;
    }

    private void addInventorySlot(final int index) {
        // The slot list size at the moment of adding is this slot's menu index, so x follows the
        // same layout as the shelves.
        m_38897_(new Slot(inventory, index, logicalX(f_38839_.size()), LOGICAL_Y) {
            @Override
            public boolean m_5857_(final ItemStack stack) {
                // The slot holding the open book refuses both insertion and pickup, so the book
                // cannot be moved while it is being edited.
                return index != boundInventorySlot;
            }

            @Override
            public boolean m_8010_(final Player player) {
                return index != boundInventorySlot;
            }
        });
    }

    public UUID session() { return session; }
    public boolean isClosing() { return closing; }

    public long openedAt() { return openedAt; }
    public int boundInventorySlot() { return boundInventorySlot; }

    public ItemStack book() { return inventory.m_8020_(boundInventorySlot); }

    /** Current shelf contents, in shelf order. */
    List<ItemStack> passiveContents() {
        final List<ItemStack> result = new ArrayList<>(SHELVES);
        for (int i = 0; i < SHELVES; i++) result.add(collection.m_8020_(i));
        return result;
    }

    /**
     * Marking the container changed fires the listener registered in the constructor, which runs
     * persist on the server.
     */
    void persistPassiveChanges() { collection.m_6596_(); }

    private boolean ready() {
        // Compares elapsed level game time with openedAt: a menu opened at time 1000 becomes ready
        // at 1028.
        return inventory.f_35978_.m_9236_().m_46467_() - openedAt >= 28;
    }

    private static boolean eligible(final ItemStack stack) {
        return !stack.m_41619_() && !(stack.m_41720_() instanceof GoldenBookItem)
                && stack.m_204117_(GoldenBookCollection.collectableTag());
    }

    private void persist() {
        if (!serverSide) return;
        final ItemStack book = book();
        // The book may have changed since opening; unsupported data is left as it is, because set
        // would throw.
        if (!GoldenBookCollection.supported(GoldenBookCollection.data(book))) return;

        CompoundTag data = GoldenBookCollection.data(book);
        boolean changed = false;
        for (int i = 0; i < SHELVES; i++) {
            // Each differing shelf goes through set, which bumps Revision once per change, so two
            // changed shelves raise it by 2.
            if (!ItemStack.m_41728_(GoldenBookCollection.get(data, i), collection.m_8020_(i))) {
                data = GoldenBookCollection.set(data, i, collection.m_8020_(i));
                changed = true;
            }
        }
        if (changed) {
            // The updated compound is written back into the book's own tag, and the inventory is
            // marked changed.
            book.m_41784_().m_128365_(GoldenBookCollection.KEY, data);
            inventory.m_6596_();
        }
    }

    @Override
    public boolean m_6875_(final Player player) {
        // The client always reports valid and leaves the decision to the server.
        if (player.m_9236_().f_46443_) return true;
        // The menu closes if another player, or a player in spectator mode, tries to use it, or if
        // the bound slot no longer holds a Golden Book with supported data.
        if (player != inventory.f_35978_ || player.m_5833_()) return false;
        final ItemStack book = book();
        return book.m_41720_() instanceof GoldenBookItem
                && GoldenBookCollection.supported(GoldenBookCollection.data(book));
    }

    @Override
    public void m_150399_(final int slotId, final int button, final ClickType type, final Player player) {
        if (!m_6875_(player)) return;
        // Menu indices 48 and above (the locked offhand slot) are ignored entirely; negative ids
        // such as clicks outside the window still reach the default handling.
        if (slotId >= 48) return;
        // The open book never leaves its slot.
        if (slotId >= 0 && this.f_38839_.get(slotId).f_40218_ == inventory
                && this.f_38839_.get(slotId).m_150661_() == boundInventorySlot) {
            return;
        }
        // Blocks a swap whose button is the bound inventory slot, so a hotbar-key swap cannot pull
        // the open book into another slot.
        if (type == ClickType.SWAP && button == boundInventorySlot) return;
        if (slotId >= 0 && slotId < SHELVES && !ready()) return;
        super.m_150399_(slotId, button, type, player);
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        // Shift-clicking the offhand slot or anything past it, or clicking after the menu becomes
        // invalid, moves nothing.
        if (index < 0 || index >= 48 || !m_6875_(player)) return ItemStack.f_41583_;
        final Slot slot = this.f_38839_.get(index);
        if (!slot.m_8010_(player) || !slot.m_6657_()) return ItemStack.f_41583_;
        final ItemStack stack = slot.m_7993_();
        final ItemStack before = stack.m_41777_();

        if (index < SHELVES) {
            // A shelf item goes to the player slots (indices 12–47), and an inventory item goes
            // into the shelves only if eligible and past the opening delay.
            if (!m_38903_(stack, SHELVES, 48, false)) return ItemStack.f_41583_;
        } else {
            if (!eligible(stack) || !ready() || !m_38903_(stack, 0, SHELVES, false)) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        // Returns the copy taken before the move, so the caller sees what the slot held at the
        // start.
        return before;
    }

    @Override
    public void m_6877_(final Player player) {
        // The closing flag makes a second call a no-op, so persist and the base cleanup run only
        // once per menu.
        if (closing) return;
        closing = true;
        persist();
        super.m_6877_(player);
    }
}
