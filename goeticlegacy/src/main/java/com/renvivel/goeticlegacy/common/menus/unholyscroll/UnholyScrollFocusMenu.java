package com.renvivel.goeticlegacy.common.menus.unholyscroll;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.renvivel.goeticlegacy.common.unholyscroll.UnholyScrollFocusBagItemHandler;
import com.renvivel.goeticlegacy.network.unholyscroll.PacketSyncScrollNbt;
import com.renvivel.goeticlegacy.registries.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The focus tab of the Unholy Scroll. Menu indices 0-4 are the scroll's five focus slots (only
 * when the stack has its focus handler), followed by the player's 27 inventory slots and the 9
 * hotbar slots. Button ids 0-4 select the focus the scroll casts with.
 */
public class UnholyScrollFocusMenu extends AbstractContainerMenu {
    private static final int FOCUS_SLOTS = UnholyScrollFocusBagItemHandler.SLOT_COUNT;
    private final ItemStack scrollStack;
    @Nullable
    private final UnholyScrollFocusBagItemHandler handler;

    public UnholyScrollFocusMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, PacketSyncScrollNbt.reconstructStack(buf.m_130259_()));
    }

    public UnholyScrollFocusMenu(int id, Inventory inventory, ItemStack scrollStack) {
        super(ModMenus.UNHOLY_SCROLL_FOCUS_MENU.get(), id);
        this.scrollStack = scrollStack;
        IItemHandler items = scrollStack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        this.handler = items instanceof UnholyScrollFocusBagItemHandler focus ? focus : null;

        // Slot positions follow the screen: five frames from x 92 at y 71 and the 162x76 inventory
        // panel at x 56, y 123.
        if (handler != null) {
            for (int i = 0; i < FOCUS_SLOTS; i++) {
                m_38897_(new SlotItemHandler(handler, i, 93 + i * 18, 72));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 57 + col * 18, 124 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 57 + col * 18, 182));
        }
    }

    public ItemStack getScrollStack() {
        return scrollStack;
    }

    public boolean hasFocusSlots() {
        return handler != null;
    }

    /** The selected focus slot, or -1 when nothing is selected or the scroll has no focus slots. */
    public int getSelectedSlot() {
        return handler == null ? -1 : handler.getSelectedSlot();
    }

    /**
     * Focus slots move into the player range and player slots move a focus into the scroll. With
     * no focus slots, or once the scroll is gone, nothing moves.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (handler == null || !m_6875_(player) || index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            result = slotStack.m_41777_();
            if (index < FOCUS_SLOTS) {
                if (!this.m_38903_(slotStack, FOCUS_SLOTS, this.f_38839_.size(), true)) return ItemStack.f_41583_;
            } else {
                if (!(slotStack.m_41720_() instanceof IFocus)
                        || !this.m_38903_(slotStack, 0, FOCUS_SLOTS, false)) return ItemStack.f_41583_;
            }
            if (slotStack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return result;
    }

    /** Buttons 0-4 select that focus slot in the scroll's own handler. */
    @Override
    public boolean m_6366_(Player player, int id) {
        return handler != null && m_6875_(player) && handler.selectSlot(id);
    }

    @Override
    public boolean m_6875_(Player player) {
        return UnholyScrollMenu.stillHeld(player, scrollStack);
    }
}
