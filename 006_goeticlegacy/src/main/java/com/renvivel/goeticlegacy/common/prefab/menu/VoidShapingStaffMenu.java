/*
 * Builds the container for the void shaping staff: one blueprint slot, then the player's 27
 * inventory slots and 9 hotbar slots, giving menu indices 0, 1 to 27 and 28 to 36. Shift-clicks
 * send blueprints into slot 0 and move other items between inventory and hotbar. The validity
 * check holds only while the same staff stack is held.
 */
package com.renvivel.goeticlegacy.common.prefab.menu;

import com.renvivel.goeticlegacy.common.prefab.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class VoidShapingStaffMenu extends AbstractContainerMenu {
    private final ItemStack staff;
    private final InteractionHand hand;

    /**
     * Only the hand is read from the buffer, as a boolean where true means main hand. Both the
     * handler and the staff start from ItemStack.f_41583_.
     */
    public VoidShapingStaffMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, new VoidShapingStaff.BlueprintSlotHandler(ItemStack.f_41583_), ItemStack.f_41583_,
                buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    public VoidShapingStaffMenu(int id, Inventory inv, VoidShapingStaff.BlueprintSlotHandler handler,
                                 ItemStack staff, InteractionHand hand) {
        super(ModMenus.VOID_SHAPING_STAFF_MENU.get(), id);
        this.staff = staff;
        this.hand = hand;

        // Blueprint slot
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 34));

        // Player inventory
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory indices 9 to 35 are laid out in three rows of nine, 18 units apart
                // from (8, 84). For example, c=2, r=1 takes index 20 at (44, 102).
                this.m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            this.m_38897_(new Slot(inv, c, 8 + c * 18, 142));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // Compares by reference, so a different stack object in either hand does not count, and an
        // empty staff never does.
        return (player.m_21205_() == this.staff || player.m_21206_() == this.staff)
                && !this.staff.m_41619_();
    }

    public ItemStack getStaff() {
        return this.staff;
    }

    @Override
    public ItemStack m_7648_(Player player, int idx) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(idx);
        if (slot == null || !slot.m_6657_()) return result;

        ItemStack stack = slot.m_7993_();
        result = stack.m_41777_();

        if (idx == 0) {
            // Move blueprint slot → player inventory
            if (!this.m_38903_(stack, 1, 37, true)) return ItemStack.f_41583_;
        } else {
            // Blueprints go to the blueprint slot, other items move between inventory and hotbar
            if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                // Blueprint items from any player slot try slot 0 only; if it cannot take them,
                // nothing moves and an empty stack is returned.
                if (!this.m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
            } else if (idx < 28) {
                if (!this.m_38903_(stack, 28, 37, false)) return ItemStack.f_41583_;
            } else if (idx < 37) {
                if (!this.m_38903_(stack, 1, 28, false)) return ItemStack.f_41583_;
            }
        }

        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so an empty stack is returned instead of the
        // copy.
        if (stack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return result;
    }
}
