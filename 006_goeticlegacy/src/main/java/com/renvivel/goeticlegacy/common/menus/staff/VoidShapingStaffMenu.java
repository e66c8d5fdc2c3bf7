/*
 * Defines the container menu for the staff's blueprint slot. The menu has one slot backed by the
 * staff's item handler, then 27 main inventory slots and 9 hotbar slots. The server builds it with
 * the real staff stack and handler. The client builds it from an empty handler and a hand flag
 * read from the open-screen buffer. Shift-click sends blueprints into slot 0 and moves other items
 * between the main inventory and the hotbar.
 */
package com.renvivel.goeticlegacy.common.menus.staff;

import com.renvivel.goeticlegacy.common.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

// Client side reconstructs an empty handler; the server owns the persisted state.
public class VoidShapingStaffMenu extends AbstractContainerMenu {
    /**
     * Holds the exact stack instance that was in hand when the menu opened, because the validity
     * check compares by identity. On the client this is the empty stack.
     */
    private final ItemStack staff;
    private final InteractionHand hand;

    public VoidShapingStaffMenu(int id, Inventory inv, FriendlyByteBuf extraData) {
        // On the client, the boolean written by the open-screen packet picks the hand, with true
        // meaning main hand.
        this(id, inv, new VoidShapingStaff.BlueprintSlotHandler(ItemStack.f_41583_), ItemStack.f_41583_,
                extraData.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    public VoidShapingStaffMenu(int id, Inventory inv, VoidShapingStaff.BlueprintSlotHandler handler, ItemStack staff, InteractionHand hand) {
        super(ModMenus.VOID_SHAPING_STAFF_MENU.get(), id);
        this.staff = staff;
        this.hand = hand;

        // Blueprint slot at index 0 (single)
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 34));

        // Player Inventory
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Menu slots 1 to 27 map to inventory indices 9 to 35. For example, row 1, col 2
                // is index 20, drawn at x 44, y 102.
                this.m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Player Hotbar
        for (int col = 0; col < 9; ++col) {
            // The hotbar fills menu slots 28 to 36, which are inventory indices 0 to 8.
            this.m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        }
    }

    /**
     * The check also fails once the stack is empty. An equal but different stack instance fails
     * the identity test too.
     */
    @Override
    public boolean m_6875_(Player player) {
        // Staff must still be held in either hand, with same instance identity.
        return (player.m_21205_() == staff || player.m_21206_() == staff) && !staff.m_41619_();
    }

    public ItemStack getStaff() { return staff; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack itemstack1 = slot.m_7993_();
            // The copy keeps the original count, so the result can be compared after the move.
            itemstack = itemstack1.m_41777_();

            if (index == 0) {
                // Blueprint slot (0) -> Player Inventory (1..36)
                if (!this.m_38903_(itemstack1, 1, 37, true)) {
                    return ItemStack.f_41583_;
                }
            } else {
                // Player Inventory -> Blueprint slot
                if (itemstack1.m_41720_() instanceof PrefabBlueprintItem) {
                    // Only blueprint items are offered to slot 0. If slot 0 cannot take them, the
                    // transfer stops with empty.
                    if (!this.m_38903_(itemstack1, 0, 1, false)) {
                        return ItemStack.f_41583_;
                    }
                } else {
                    // Other items swap sides: slots 1 to 27 go to the hotbar (28 to 36), and
                    // hotbar slots go back to 1 to 27.
                    if (index < 28) {
                        if (!this.m_38903_(itemstack1, 28, 37, false)) {
                            return ItemStack.f_41583_;
                        }
                    } else if (index < 37) {
                        if (!this.m_38903_(itemstack1, 1, 28, false)) {
                            return ItemStack.f_41583_;
                        }
                    }
                }
            }

            if (itemstack1.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means nothing moved, so empty is returned instead of the copy.
            if (itemstack1.m_41613_() == itemstack.m_41613_()) {
                return ItemStack.f_41583_;
            }

            slot.m_142406_(player, itemstack1);
        }

        return itemstack;
    }
}
