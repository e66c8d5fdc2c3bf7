/*
 * Shows a bag's stored items as a paged 54-slot grid above the player's inventory and hotbar. The
 * full list is read once from the bag, and loadPage copies one page into the grid. On the server,
 * a grid listener writes that page back into the list and stores the list in the bag again. Page
 * changes arrive through m_6366_, which reloads the grid and records the state id so that
 * acceptsPageClick can reject clicks sent for the previous page. The inventory slot holding the
 * bag is locked against clicks, swaps and placement. Closing the menu on the server deletes the
 * bag once every stored stack is empty.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GoldenBagMenu extends AbstractContainerMenu {
    /**
     * Keeps state-id differences to 15 bits, so ages stay correct after the id wraps around.
     */
    private static final int STATE_ID_MASK = 0x7FFF;

    private final Inventory inventory;
    private final ItemStack bag;
    private final int sourceSlot;
    private final SimpleContainer contents;
    private final NonNullList<ItemStack> stored;
    /**
     * pages holds the number of whole 54-stack pages in stored, and page holds the index being
     * shown; both are registered as data slots through m_38895_.
     */
    private final DataSlot pages = m_38895_(DataSlot.m_39401_());
    private final DataSlot page = m_38895_(DataSlot.m_39401_());
    /**
     * Set while loadPage fills the grid, so the listener does not copy a half-loaded page back
     * into stored.
     */
    private boolean loadingPage;
    /**
     * State id taken after the last page switch; -1 means no switch has happened yet, so every
     * click is accepted.
     */
    private int firstStateOnPage = -1;

    public GoldenBagMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf data) {
        // Here the bag is an empty stack, and only the source slot index is read from the buffer.
        this(containerId, inventory, ItemStack.f_41583_, data.m_130242_());
    }

    public GoldenBagMenu(final int containerId, final Inventory inventory,
                         final ItemStack bag, final int sourceSlot) {
        super((MenuType<?>) ModMenus.GOLDEN_BAG.get(), containerId);
        this.inventory = inventory;
        this.bag = bag;
        this.sourceSlot = sourceSlot;
        this.contents = new SimpleContainer(54) {
            @Override
            public int m_6893_() {
                return 127;
            }
        };
        this.stored = GoldenBagItem.contents(bag);
        // Integer division drops a partial page: 120 stored stacks give 2 pages, and stacks 108 to
        // 119 are never shown.
        this.pages.m_6422_(this.stored.size() / 54);
        loadPage(0);
        // Skips the client, loads in progress and menus whose bag has left its slot. Otherwise
        // page p overwrites stored indices p*54 to p*54+53, so page 2 writes indices 108 to 161.
        this.contents.m_19164_(changed -> {
            if (this.loadingPage || inventory.f_35978_.m_9236_().f_46443_ || !this.m_6875_(inventory.f_35978_)) return;

            final int first = this.page() * 54;
            for (int slot = 0; slot < 54; slot++)
                this.stored.set(first + slot, changed.m_8020_(slot).m_41777_());
            GoldenBagItem.store(bag, this.stored);
            inventory.m_6596_();
        });

        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 9; column++) {
                // The grid index is row*9+column, so slot 0 is top-left and slot 53 is
                // bottom-right; m_5857_ returns false here for every stack.
                m_38897_(new Slot(this.contents, row * 9 + column, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean m_5857_(final ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean m_150651_(final Player player) {
                        return m_8010_(player);
                    }
                });
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 54 to 80 map to inventory indices 9 to 35, and menu slots 81 to 89
                // map to indices 0 to 8; m_150399_ relies on this layout.
                addPlayerSlot(column + row * 9 + 9, 8 + column * 18, 140 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) addPlayerSlot(column, 8 + column * 18, 198);
    }

    public int page() {
        return this.page.m_6501_();
    }

    public int pageCount() {
        // Never reports fewer than one page, so the range check in m_6366_ still sees a single
        // page when pages is 0.
        return Math.max(this.pages.m_6501_(), 1);
    }

    private void loadPage(final int value) {
        this.page.m_6422_(value);
        this.loadingPage = true;
        int first = value * 54;
        int slot = 0;
        // The finally block clears the flag even when stored is shorter than the page and get
        // throws.
        try {
            for (; slot < 54; slot++)
                this.contents.m_6836_(slot, this.stored.get(first + slot).m_41777_());
        } finally {
            this.loadingPage = false;
        }
    }

    @Override
    public boolean m_6366_(final Player player, final int value) {
        // Only a server-side request from a player whose f_36096_ is this menu, with the bag still
        // in place, may move exactly one page forward or back; a jump such as 0 to 2 is refused.
        if (player.m_9236_().f_46443_ || player.m_5833_()
                || player.f_36096_ != this || !m_6875_(player) || value < 0 || value >= pageCount()
                || Math.abs(value - page()) != 1) return false;

        m_38951_();
        loadPage(value);
        m_182423_();
        // The id is read after m_182423_, so clicks built against the old page carry an older id.
        this.firstStateOnPage = m_182424_();
        return true;
    }

    /**
     * Rejects clicks whose state id predates the switch to the current page.
     */
    public boolean acceptsPageClick(final int stateId) {
        if (this.firstStateOnPage < 0) return true;
        if (stateId < 0 || stateId > STATE_ID_MASK) return false;
        int currentState = m_182424_();
        // Ages count back from the current id modulo 32768. With firstStateOnPage 100 and current
        // 103, id 101 has age 2 and passes, while id 99 has age 4 and fails. With firstStateOnPage
        // 32766 and current 2, the page age is 4.
        int clickAge = (currentState - stateId) & STATE_ID_MASK;
        int pageAge = (currentState - this.firstStateOnPage) & STATE_ID_MASK;
        return clickAge <= pageAge;
    }

    private void addPlayerSlot(final int slot, final int x, final int y) {
        // Locks a slot only when its inventory index is the one holding the bag.
        final boolean locked = slot == this.sourceSlot;
        m_38897_(new Slot(this.inventory, slot, x, y) {
            @Override
            public boolean m_8010_(final Player player) {
                return !locked;
            }

            @Override
            public boolean m_5857_(final ItemStack stack) {
                return !locked;
            }
        });
    }

    @Override
    public boolean m_6875_(final Player player) {
        // Always true on the client. On the server, m_6084_ must hold and the source index must
        // still contain this exact bag object, not merely an equal stack.
        return player.m_9236_().f_46443_ || player.m_6084_() && this.sourceSlot >= 0
                && this.sourceSlot < this.inventory.m_6643_()
                && this.inventory.m_8020_(this.sourceSlot) == this.bag
                && this.bag.m_41720_() instanceof GoldenBagItem;
    }

    @Override
    public void m_150399_(final int slot, final int button, final ClickType clickType, final Player player) {
        // Turns the bag's inventory index into its menu slot: index 3 becomes menu slot 84, and
        // index 20 becomes 65. Indices from 36 upward have no menu slot.
        final int lockedMenuSlot = this.sourceSlot < 9 ? 81 + this.sourceSlot
                : this.sourceSlot < 36 ? 54 + this.sourceSlot - 9 : -1;
        // Also blocks a SWAP click whose button equals the source index, which would move the bag
        // without its slot ever being clicked.
        if (m_6875_(player) && slot != lockedMenuSlot
                && (clickType != ClickType.SWAP || button != this.sourceSlot))
            super.m_150399_(slot, button, clickType, player);
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        // Only grid slots 0 to 53 handle shift moves; for player slots this returns empty and
        // moves nothing.
        if (!m_6875_(player) || index < 0 || index >= 54) return ItemStack.f_41583_;

        final Slot bagSlot = this.f_38839_.get(index);
        if (!bagSlot.m_6657_()) return ItemStack.f_41583_;

        final ItemStack source = bagSlot.m_7993_();
        final ItemStack before = source.m_41777_();
        // Targets player slots 54 up to the last menu slot, with the reverse flag set.
        if (!m_38903_(source, 54, this.f_38839_.size(), true))
            return ItemStack.f_41583_;

        if (source.m_41619_()) bagSlot.m_269060_(ItemStack.f_41583_);
        else bagSlot.m_6654_();
        bagSlot.m_142406_(player, source);
        return before;
    }

    @Override
    public void m_6877_(final Player player) {
        super.m_6877_(player);
        if (!player.m_9236_().f_46443_) removeEmptyBag();
    }

    private void removeEmptyBag() {
        // An empty stored list also passes allMatch, so a bag like that is removed as well.
        if (this.inventory.m_8020_(this.sourceSlot) != this.bag
                || !this.stored.stream().allMatch(ItemStack::m_41619_)) return;

        this.inventory.m_6836_(this.sourceSlot, ItemStack.f_41583_);
        this.inventory.m_6596_();
    }
}
