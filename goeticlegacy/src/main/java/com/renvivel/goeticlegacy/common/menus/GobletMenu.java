/*
 * Opens a one-slot container backed by a goblet the player holds, followed by the 27
 * main-inventory and 9 hotbar slots. The drink slot is loaded from the goblet's stored drink and,
 * on the server, writes every change back to the goblet. The goblet's own inventory slot is
 * locked, number-key swaps into it are refused, and each click and shift-click first checks that
 * the same goblet stack is still in the recorded hand. On the client the goblet is the empty stack
 * and validity always holds, so the server side decides.
 */
package com.renvivel.goeticlegacy.common.menus;

import com.renvivel.goeticlegacy.common.item.goblet.DionysusGobletItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public final class GobletMenu extends AbstractContainerMenu {
    /**
     * Compared by identity with the held stack, so a replaced or split goblet makes the menu
     * invalid.
     */
    private final ItemStack goblet;
    private final InteractionHand hand;
    /**
     * Inventory index of the goblet, used both to lock that slot and, for the main hand, to check
     * that it is still the selected hotbar slot.
     */
    private final int gobletSlot;

    /**
     * Client-side constructor: reads the hand and then the goblet slot from the buffer, so the
     * opening side must write them in that order; the goblet itself is left as the empty stack.
     */
    public GobletMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, ItemStack.f_41583_, buffer.m_130066_(InteractionHand.class), buffer.m_130242_());
    }

    public GobletMenu(int id, Inventory inventory, ItemStack goblet, InteractionHand hand, int gobletSlot) {
        super((MenuType<?>) ModMenus.GOBLET_MENU.get(), id);
        this.goblet = goblet;
        this.hand = hand;
        this.gobletSlot = gobletSlot;

        // Menu slot 0 is the drink; slots 1 to 27 map to inventory indexes 9 to 35 and slots 28 to
        // 36 to hotbar indexes 0 to 8. For example row 1, column 2 gives inventory index 2 + 9 + 9
        // = 20 at x 44, y 102.
        ItemStackHandler drinks = new DrinkSlotHandler(goblet, inventory.f_35978_);
        m_38897_(new SlotItemHandler(drinks, 0, 80, 35));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new GobletPlayerSlot(inventory, column + row * 9 + 9, 8 + column * 18,
                    84 + row * 18, gobletSlot));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new GobletPlayerSlot(inventory, column, 8 + column * 18, 142, gobletSlot));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // || binds looser than &&, so on the client this is true at once; on the server the player
        // must be alive, the goblet non-empty and the very same stack in the hand, and a main-hand
        // goblet must still be the selected hotbar slot.
        return player.m_9236_().f_46443_ || player.m_6084_()
            && !goblet.m_41619_()
            && player.m_21120_(hand) == goblet
            && (hand == InteractionHand.OFF_HAND || player.m_150109_().f_35977_ == gobletSlot);
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player player) {
        // A SWAP whose button equals gobletSlot would exchange the goblet's hotbar slot through a
        // number key, so it is dropped just like a click on an invalid menu.
        if (!m_6875_(player) || type == ClickType.SWAP && button == gobletSlot) {
            return;
        }

        super.m_150399_(slot, button, type, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(index);
        // m_8010_ is false for the locked goblet slot, so the goblet can never be shift-clicked
        // out.
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack source = slot.m_7993_();
        ItemStack original = source.m_41777_();
        // Routing, with exclusive upper bounds: the drink slot empties into slots 1 to 36, filling
        // from the hotbar end; a supported drink goes to the drink slot only while it is empty;
        // otherwise main inventory moves to the hotbar and the hotbar to main inventory.
        if (index == 0) {
            if (!m_38903_(source, 1, 37, true)) {
                return ItemStack.f_41583_;
            }
        } else if (DionysusGobletItem.isSupportedDrink(source) && !f_38839_.get(0).m_6657_()) {
            if (!m_38903_(source, 0, 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < 28) {
            if (!m_38903_(source, 28, 37, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(source, 1, 28, false)) {
            return ItemStack.f_41583_;
        }

        if (source.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, and returning empty stops the caller from
        // repeating the quick move.
        if (source.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, source);
        return original;
    }

    private static final class DrinkSlotHandler extends ItemStackHandler {
        private final ItemStack goblet;
        private final Player player;

        private DrinkSlotHandler(ItemStack goblet, Player player) {
            super(1);
            this.goblet = goblet;
            this.player = player;
            // Seeds the stack list directly so onContentsChanged does not fire and write the drink
            // back during construction.
            stacks.set(0, DionysusGobletItem.getDrink(goblet));
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return DionysusGobletItem.isSupportedDrink(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // One drink at a time, so shift-clicking a stack moves a single item into slot 0.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Writes happen only on the server and only for a real goblet; the player's inventory
            // is then marked changed so the altered goblet is picked up.
            if (!player.m_9236_().f_46443_
                && !goblet.m_41619_()) {
                DionysusGobletItem.setDrink(goblet, getStackInSlot(slot));
                player.m_150109_().m_6596_();
            }
        }
    }

    private static final class GobletPlayerSlot extends Slot {
        private final boolean locked;

        private GobletPlayerSlot(Inventory inventory, int index, int x, int y, int gobletSlot) {
            super(inventory, index, x, y);
            // Only the slot whose index equals gobletSlot is locked; it refuses both taking and
            // placing, so the goblet cannot be moved while the menu is open.
            locked = index == gobletSlot;
        }

        @Override
        public boolean m_8010_(Player player) {
            return !locked;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return !locked;
        }
    }
}
