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

/**
 * Menu for a held void shaping staff: one blueprint slot from the handler plus the player's
 * inventory.
 */
public class VoidShapingStaffMenu extends AbstractContainerMenu {
    private final ItemStack staff;
    private final InteractionHand hand;

    /**
     * Client side: a blank handler and empty staff. The buffer only says which hand, true meaning
     * main hand.
     */
    public VoidShapingStaffMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, new VoidShapingStaff.BlueprintSlotHandler(ItemStack.f_41583_),
                ItemStack.f_41583_, buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }

    public VoidShapingStaffMenu(int id, Inventory inv, VoidShapingStaff.BlueprintSlotHandler handler,
                                ItemStack staff, InteractionHand hand) {
        super(ModMenus.VOID_SHAPING_STAFF_MENU.get(), id);
        this.staff = staff;
        this.hand = hand;

        // Slot blueprint — indice 0
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 34));

        // Inventario del giocatore (slot 1-36)
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 9; j++)
                this.m_38897_(new Slot(inv, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
        for (int k = 0; k < 9; k++)
            this.m_38897_(new Slot(inv, k, 8 + k * 18, 142));
    }

    @Override
    public boolean m_6875_(Player player) {
        // Compares by identity: the menu stays valid only while that same non-empty stack instance
        // is in either hand.
        return (player.m_21205_() == staff || player.m_21206_() == staff) && !staff.m_41619_();
    }

    public ItemStack getStaff() { return staff; }
    public InteractionHand getHand() { return hand; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            if (index == 0) {
                // The blueprint slot empties into slots 1-36, hotbar first.
                if (!this.m_38903_(stack, 1, 37, true)) return ItemStack.f_41583_;
            } else if (stack.m_41720_() instanceof PrefabBlueprintItem) {
                // Blueprints go to slot 0. Anything else moves between main inventory 1-27 and
                // hotbar 28-36.
                if (!this.m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
            } else if (index < 28) {
                if (!this.m_38903_(stack, 28, 37, false)) return ItemStack.f_41583_;
            } else if (index < 37) {
                if (!this.m_38903_(stack, 1, 28, false)) return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
            else slot.m_6654_();
            // An unchanged count means nothing moved. Returning empty stops further shift-click
            // attempts.
            if (stack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;
            slot.m_142406_(player, stack);
        }
        return result;
    }
}
