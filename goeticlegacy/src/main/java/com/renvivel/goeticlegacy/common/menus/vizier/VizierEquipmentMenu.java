/*
 * Container menu for the five equipment slots held on a book stack, followed by the player's
 * inventory. Menu indices 0–4 are the book handler's slots, 5–31 the three main inventory rows and
 * 32–40 the hotbar. Shift-click moves stacks between the book group and the player group. The
 * buffer constructor ignores its buffer and uses an empty stack.
 */
package com.renvivel.goeticlegacy.common.menus.vizier;

import com.renvivel.goeticlegacy.common.item.book.equipment.VizierEquipmentHandler;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class VizierEquipmentMenu extends AbstractContainerMenu {
    private final ItemStack bookStack;

    public VizierEquipmentMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        this(id, playerInv, ItemStack.f_41583_);
    }

    public VizierEquipmentMenu(int id, Inventory playerInv, ItemStack bookStack) {
        super((MenuType<?>) ModMenus.VIZIER_EQUIPMENT_MENU.get(), id);
        this.bookStack = bookStack;
        VizierEquipmentHandler handler = VizierEquipmentHandler.get(bookStack);

        // When get returns null, a fresh handler is built around the same stack.
        if (handler == null) {
            handler = new VizierEquipmentHandler(bookStack);
        }

        m_38897_(new SlotItemHandler(handler, 0, 19, 35));
        m_38897_(new SlotItemHandler(handler, 1, 49, 35));
        m_38897_(new SlotItemHandler(handler, 2, 80, 35));
        m_38897_(new SlotItemHandler(handler, 3, 111, 35));
        m_38897_(new SlotItemHandler(handler, 4, 141, 35));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index skips the hotbar's 0–8; for row 1, col 2 this gives index 20 at
                // x 44, y 102.
                m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(playerInv, col, 8 + col * 18, 142));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            result = slotStack.m_41777_();
            // Book slots send items to the whole player range starting from its end, so the hotbar
            // is tried first; player slots fill book slots 0–4 in order.
            if (index < 5) {
                // Returning empty when nothing could move tells the caller to stop repeating the
                // transfer.
                if (!this.m_38903_(slotStack, 5, this.f_38839_.size(), true)) return ItemStack.f_41583_;
            } else {
                if (!this.m_38903_(slotStack, 0, 5, false)) return ItemStack.f_41583_;
            }
            // A fully moved stack leaves the slot set to empty; a partial move only marks the slot
            // changed.
            if (slotStack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return result;
    }

    /**
     * The menu stays open only while the book stack is non-empty and still in one of the player's
     * hands.
     */
    @Override
    public boolean m_6875_(Player player) {
        // Identity comparison, so a copied or replaced stack in hand also closes the menu.
        return !bookStack.m_41619_() && (player.m_21205_() == bookStack || player.m_21206_() == bookStack);
    }
}
