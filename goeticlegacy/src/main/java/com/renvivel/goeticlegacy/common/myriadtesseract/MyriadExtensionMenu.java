/*
 * Container menu for the three extension slots of the Myriad Tesseract held in one hand, plus the
 * player's 27 inventory and 9 hotbar slots. The extensions live on the item stack and a
 * SimpleContainer mirrors them. Every change to the container is written back to the stack, while
 * the loading flag stops that write-back whenever the menu refills the container from the stack.
 * The menu stays valid only while the same hand holds a tesseract with the same instance id.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MyriadExtensionMenu extends AbstractContainerMenu {
    /**
     * Screen size and slot origins in pixels; extension slots are 27 apart and inventory slots 18
     * apart.
     */
    public static final int WIDTH = 194;
    public static final int HEIGHT = 150;
    public static final int EXT_X = 62;
    public static final int EXT_Y = 33;
    public static final int INV_X = 16;
    public static final int INV_Y = 68;
    public static final int HOTBAR_Y = 126;

    private final InteractionHand hand;
    private final UUID instanceId;
    private final ItemStack myriad;
    private final SimpleContainer extensions;
    /**
     * True while the container is filled from the item, so those fills are not copied back onto
     * the stack.
     */
    private boolean loading = true;

    /**
     * Builds the menu from the hand read from the open-menu buffer.
     */
    public MyriadExtensionMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.m_130066_(InteractionHand.class));
    }

    public MyriadExtensionMenu(int containerId, Inventory inventory, InteractionHand hand) {
        super((MenuType<?>) ModMenus.MYRIAD_EXTENSION_MENU.get(), containerId);
        this.hand = hand;
        this.myriad = inventory.f_35978_.m_21120_(hand);
        this.instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad);
        this.extensions = new SimpleContainer(3) {
            @Override
            public void m_6596_() {
                super.m_6596_();
                if (loading) {
                    return;
                }
                // Any change rewrites all three extensions onto the stack.
                for (int slot = 0; slot < 3; slot++) {
                    MyriadTesseractItem.setExtension(myriad, slot, m_8020_(slot));
                }
            }
        };
        for (int slot = 0; slot < 3; slot++) {
            extensions.m_6836_(slot, MyriadTesseractItem.getExtension(myriad, slot));
        }
        loading = false;

        for (int slot = 0; slot < 3; slot++) {
            // Extension slots accept only tesseract items and hold one each.
            m_38897_(new Slot(extensions, slot, EXT_X + slot * 27, EXT_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return EsotericTesseractAdapter.isTesseract(stack);
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, INV_X + column * 18, INV_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, INV_X + column * 18, HOTBAR_Y));
        }
    }

    @Override
    public void m_38946_() {
        // Pulls changes made to the stack elsewhere into the container before syncing; loading
        // keeps them from being echoed back.
        loading = true;
        for (int slot = 0; slot < 3; slot++) {
            ItemStack actual = MyriadTesseractItem.getExtension(myriad, slot);
            if (!ItemStack.m_41728_(actual, extensions.m_8020_(slot))) {
                extensions.m_6836_(slot, actual);
            }
        }
        loading = false;
        super.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        ItemStack held = player.m_21120_(hand);
        return held.m_41720_() instanceof MyriadTesseractItem && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(held));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack original = slot.m_7993_();
        ItemStack copy = original.m_41777_();
        if (index < 3) {
            if (!m_38903_(original, 3, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (EsotericTesseractAdapter.isTesseract(original)) {
            if (!m_38903_(original, 0, 3, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            return ItemStack.f_41583_;
        }
        if (original.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }
}
