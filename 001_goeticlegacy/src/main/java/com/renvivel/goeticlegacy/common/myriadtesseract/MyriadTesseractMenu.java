/*
 * Menu for a Myriad item held in one hand, with no item slots. On the server, the constructor
 * first moves the item's servant records into saved data. It then reads whether legacy loot
 * remains and sends that flag to the client through one data slot. The item's instance id is
 * captured at open, and the validity check compares it with whatever the player now holds in that
 * hand.
 */
package com.renvivel.goeticlegacy.common.myriadtesseract;

import com.renvivel.goeticlegacy.common.item.MyriadTesseractItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class MyriadTesseractMenu extends AbstractContainerMenu {
    private final InteractionHand hand;
    private final UUID instanceId;
    private final Inventory inventory;
    private boolean legacyLootAvailable;

    /**
     * Client-side constructor; the hand arrives in the open packet as an enum.
     */
    public MyriadTesseractMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, buffer.m_130066_(InteractionHand.class));
    }

    public MyriadTesseractMenu(int id, Inventory inventory, InteractionHand hand) {
        super((MenuType<?>) ModMenus.MYRIAD_TESSERACT_MENU.get(), id);
        this.hand = hand;
        this.inventory = inventory;
        // Migration runs on the server only and comes before the instance id is read and before
        // any roster access.
        if (inventory.f_35978_ instanceof ServerPlayer player) {
            MyriadServantStorage.ensureMigrated(player.m_284548_(), myriad());
        }
        this.instanceId = MyriadTesseractItem.getOrCreateInstanceId(myriad());
        if (inventory.f_35978_ instanceof ServerPlayer player) {
            this.legacyLootAvailable = MyriadLootStorage.hasItems(player.m_284548_(), myriad());
        }
        // Sends the loot flag as 1 or 0, so the client copy follows through normal menu sync.
        m_38895_(new DataSlot() {
            @Override
            public int m_6501_() {
                return legacyLootAvailable ? 1 : 0;
            }

            @Override
            public void m_6422_(int value) {
                legacyLootAvailable = value != 0;
            }
        });
    }

    public ItemStack myriad() {
        return inventory.f_35978_.m_21120_(hand);
    }

    public int activeRow() {
        return MyriadStorageResolver.normalizeActiveRow(myriad());
    }

    public boolean hasLegacyLoot() {
        return legacyLootAvailable;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Swapping or altering the stack in that hand makes the menu invalid when the instance id
        // no longer matches.
        ItemStack stack = player.m_21120_(hand);
        return stack.m_41720_() instanceof MyriadTesseractItem
                && instanceId.equals(MyriadTesseractItem.getOrCreateInstanceId(stack));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // With no slots, shift-click moves nothing.
        return ItemStack.f_41583_;
    }
}
