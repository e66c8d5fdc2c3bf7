package com.renvivel.goeticlegacy.common.menus.prefabtool;

import com.renvivel.goeticlegacy.common.item.PrefabBlueprintItem;
import com.renvivel.goeticlegacy.common.item.VoidShapingStaff;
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
    /** The hand the staff was held in when the menu was opened. */
    private final InteractionHand hand;

    /** Client-side constructor — creates a dummy staff handler (syncing is server-to-client only). */
    public VoidShapingStaffMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(
            id,
            inv,
            new VoidShapingStaff.BlueprintSlotHandler(ItemStack.f_41583_), // placeholder staff; slot sync from server writes to this
            ItemStack.f_41583_,
            buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND
        );
    }

    /**
     * Slots are added in a fixed order that quick-move depends on: 0 is the blueprint slot, 1–27
     * the main inventory, 28–36 the hotbar.
     */
    public VoidShapingStaffMenu(
        int id,
        Inventory inv,
        VoidShapingStaff.BlueprintSlotHandler handler,
        ItemStack staff,
        InteractionHand hand
    ) {
        super(ModMenus.VOID_SHAPING_STAFF_MENU.get(), id);
        this.staff = staff;
        this.hand = hand;

        // Slot 0: blueprint slot (staff container — only accepts blueprints)
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 34));

        // Main player inventory (rows 0–2)
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) this.m_38897_(
            new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18)
        );

        // Hotbar row
        for (int col = 0; col < 9; col++) this.m_38897_(new Slot(inv, col, 8 + col * 18, 142));
    }

    /**
     * Compares by reference, so a stack with equal contents that is not this same object closes
     * the menu.
     */
    @Override
    public boolean m_6875_(Player player) {
        // Valid only while the player holds this staff in either hand and it is not empty.
        ItemStack inHand = player.m_21205_(); // main hand
        if (inHand != staff) {
            inHand = player.m_21206_(); // off hand
            if (inHand != staff) return false;
        }
        return !staff.m_41619_();
    }

    public ItemStack getStaff() {
        return staff;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The copy taken below is returned so the caller can compare it with what is left; an
        // empty result ends repeated shift-clicks.
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();

            // Range ends are exclusive, so 37 = 1 blueprint slot + 27 main slots + 9 hotbar slots.
            if (index == 0) {
                // Blueprint slot → player inventory
                if (!this.m_38903_(stack, 1, 37, true)) return ItemStack.f_41583_;
            } else if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                // Blueprint item → blueprint slot (0)
                if (!this.m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
            } else if (index < 28) {
                // Main inv → hotbar (indices 28–36)
                if (!this.m_38903_(stack, 28, 37, false)) return ItemStack.f_41583_;
            } else if (index < 37) {
                // Hotbar → main inv (indices 1–27)
                if (!this.m_38903_(stack, 1, 28, false)) return ItemStack.f_41583_;
            }

            // An emptied slot is set explicitly; otherwise the slot is only flagged as changed.
            if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
            else slot.m_6654_();

            // If the count is unchanged, nothing moved, and returning empty stops the caller from
            // retrying forever.
            if (stack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;

            slot.m_142406_(player, stack);
        }
        return result;
    }
}
