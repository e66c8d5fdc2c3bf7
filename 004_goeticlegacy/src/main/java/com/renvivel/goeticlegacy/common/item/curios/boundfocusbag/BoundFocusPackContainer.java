/*
 * Builds the menu for a bound focus bag. It puts twenty bag slots in a five-by-four grid backed by
 * the bag's item handler, then adds the player's 27 inventory slots and 9 hotbar slots below.
 * Shift-clicking moves a stack between the bag block and the player block. The menu stays usable
 * only while the bag stack it was given is not empty.
 */
package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class BoundFocusPackContainer extends AbstractContainerMenu {

    private final ItemStack stack;

    public ItemStack getBagStack() {
        return stack;
    }

    /**
     * The buffer is never read, matching the empty writer used when the screen is opened. The
     * handler wraps an empty stack but still has SLOT_COUNT slots, so the slot indices line up
     * with the server's menu.
     */
    public static BoundFocusPackContainer createClientSide(int id, Inventory inv, FriendlyByteBuf buf) {
        return new BoundFocusPackContainer(id, inv, new BoundFocusBagItemHandler(ItemStack.f_41583_, BoundFocusBagItem.SLOT_COUNT), ItemStack.f_41583_);
    }

    public BoundFocusPackContainer(int id, Inventory playerInv, FocusBagItemHandler handler, ItemStack stack) {
        super(ModMenus.BOUND_FOCUS_PACK_MENU.get(), id);
        this.stack = stack;

        // Four rows of five take handler slots 0-4, 5-9, 10-14 and 15-19, spaced 18 pixels apart
        // from x=44. For example, handler slot 12 is the third row with i=2, so it sits at (80,
        // 73). The twenty slots must match SLOT_COUNT, because quick move uses that count as the
        // border between bag and player slots.
        for (int i = 0; i < 5; i++) {
            this.m_38897_(new SlotItemHandler(handler, i, 44 + i * 18, 37));
        }
        for (int i = 0; i < 5; i++) {
            this.m_38897_(new SlotItemHandler(handler, 5 + i, 44 + i * 18, 55));
        }
        for (int i = 0; i < 5; i++) {
            this.m_38897_(new SlotItemHandler(handler, 10 + i, 44 + i * 18, 73));
        }
        for (int i = 0; i < 5; i++) {
            this.m_38897_(new SlotItemHandler(handler, 15 + i, 44 + i * 18, 91));
        }

        // Player inventory indices 9-35 become menu slots 20-46. For example, i=1 and j=0 give
        // index 18 at (8, 163).
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                this.m_38897_(new Slot(playerInv, j + i * 9 + 9, 8 + j * 18, 145 + i * 18));
            }
        }
        // Hotbar indices 0-8 become menu slots 47-55, all on the row at y=203.
        for (int k = 0; k < 9; k++) {
            this.m_38897_(new Slot(playerInv, k, 8 + k * 18, 203));
        }
    }

    /**
     * Keeps a copy of the clicked stack as the result. A bag slot is moved into the player slots,
     * filling from the last slot backward; a player slot is moved into the bag slots, from the
     * first. If nothing could move, it returns empty so the caller stops repeating the move.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            result = slotStack.m_41777_();
            if (index < BoundFocusBagItem.SLOT_COUNT) {
                if (!this.m_38903_(slotStack, BoundFocusBagItem.SLOT_COUNT, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(slotStack, 0, BoundFocusBagItem.SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
            // Clears the slot when the whole stack moved, and otherwise marks it changed so the
            // partial count is saved.
            if (slotStack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return result;
    }

    /**
     * On the server this is the held stack passed in by the bag item, so the menu closes once that
     * stack becomes empty.
     */
    @Override
    public boolean m_6875_(Player player) {
        return !stack.m_41619_();
    }
}
