/*
 * Opens a menu over a staff stack held in either hand, with one brew slot followed by the player's
 * 36 inventory slots. The brew slot is loaded from the staff's stored brew, and every content
 * change is written back with WildBiomeStaff.setBrewStack on both sides. Only stacks accepted by
 * WildBiomeStaff.isValidTransmutationBrew fit, up to 16 in the slot. The menu stays valid while
 * the same staff stack, by identity, is in the main or off hand.
 */
package com.renvivel.goeticlegacy.common.menus;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public class WildBiomeStaffMenu extends AbstractContainerMenu {
    private final ItemStack staff;
    private final InteractionHand hand;
    private final BrewSlotHandler brewHandler;

    /**
     * The buffer carries one boolean: true selects the main hand, false the off hand; the client
     * then takes its own held stack there as the staff.
     */
    public WildBiomeStaffMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    private WildBiomeStaffMenu(int id, Inventory inv, InteractionHand hand) {
        // The staff is the stack the player holds in that hand.
        this(id, inv, inv.f_35978_.m_21120_(hand), hand);
    }

    public WildBiomeStaffMenu(int id, Inventory inv, ItemStack staff, InteractionHand hand) {
        super((MenuType<?>) ModMenus.WILD_BIOME_STAFF_MENU.get(), id);
        this.staff = staff;
        this.hand = hand;
        // BrewSlotHandler is an inner class that reads staff, so it must be built after staff is
        // assigned.
        this.brewHandler = new BrewSlotHandler();

        m_38897_(new SlotItemHandler(brewHandler, 0, 82, 40));

        // Same order as the goblet menu: slots 1 to 27 are inventory indexes 9 to 35, slots 28 to
        // 36 the hotbar, drawn from x 10; for example r 2, c 0 is index 27 at y 124.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                m_38897_(new Slot(inv, c + r * 9 + 9, 10 + c * 18, 88 + r * 18));
        for (int c = 0; c < 9; c++)
            m_38897_(new Slot(inv, c, 10 + c * 18, 146));
    }

    @Override
    public boolean m_6875_(Player p) {
        // Identity comparison: a stack swapped, split or replaced in the hand no longer counts,
        // which invalidates the menu.
        return (p.m_21205_() == staff || p.m_21206_() == staff) && !staff.m_41619_();
    }

    public ItemStack getStaff() {
        return staff;
    }

    @Override
    public ItemStack m_7648_(Player player, int idx) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(idx);
        if (slot == null || !slot.m_6657_()) return result;

        ItemStack slotStack = slot.m_7993_();
        result = slotStack.m_41777_();
        // A valid brew from the inventory always targets slot 0; if it cannot merge there the
        // click moves nothing instead of falling back to the inventory and hotbar routing. Bounds
        // are exclusive, and the brew slot drains into 1 to 36 from the hotbar end.
        if (idx == 0) {
            if (!m_38903_(slotStack, 1, 37, true)) return ItemStack.f_41583_;
        } else if (isValidBrew(slotStack)) {
            if (!m_38903_(slotStack, 0, 1, false)) return ItemStack.f_41583_;
        } else if (idx < 28) {
            if (!m_38903_(slotStack, 28, 37, false)) return ItemStack.f_41583_;
        } else if (idx < 37) {
            if (!m_38903_(slotStack, 1, 28, false)) return ItemStack.f_41583_;
        }

        if (slotStack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        // An unchanged count means nothing moved; returning empty ends the repeated quick move.
        if (slotStack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, slotStack);
        return result;
    }

    private static boolean isValidBrew(ItemStack stack) {
        return WildBiomeStaff.isValidTransmutationBrew(stack);
    }

    private class BrewSlotHandler extends ItemStackHandler {
        BrewSlotHandler() {
            super(1);
            ItemStack existing = WildBiomeStaff.getBrewStack(staff);
            // setStackInSlot fires onContentsChanged, so loading a non-empty brew also writes that
            // same brew back to the staff once.
            if (!existing.m_41619_()) setStackInSlot(0, existing);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Runs on client and server alike, so each side's staff stack is updated as the slot
            // changes.
            WildBiomeStaff.setBrewStack(staff, getStackInSlot(slot));
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isValidBrew(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 16;
        }
    }
}
